-- ERP stand-in: database e10 (MariaDB) with a few ERP tables the code's examples name, and some
-- rows. Loaded by stubs/services.sh; tables are made anew on each load.
DROP TABLE IF EXISTS MO;
DROP TABLE IF EXISTS ITEM;
DROP TABLE IF EXISTS `USER`;
DROP TABLE IF EXISTS PLANT;
DROP TABLE IF EXISTS ADMIN_UNIT;

CREATE TABLE ITEM (
    ITEM_ID varchar(36) PRIMARY KEY,
    ITEM_CODE varchar(40),
    ITEM_NAME varchar(120),
    ITEM_SPECIFICATION varchar(120)
);
CREATE TABLE `USER` (
    USER_ID varchar(36) PRIMARY KEY,
    USER_CODE varchar(40),
    USER_NAME varchar(60)
);
CREATE TABLE PLANT (
    PLANT_ID varchar(36) PRIMARY KEY,
    PLANT_CODE varchar(40),
    PLANT_NAME varchar(120)
);
CREATE TABLE ADMIN_UNIT (
    ADMIN_UNIT_ID varchar(36) PRIMARY KEY,
    ADMIN_UNIT_CODE varchar(40),
    ADMIN_UNIT_NAME varchar(120)
);
CREATE TABLE MO (
    MO_ID varchar(36) PRIMARY KEY,
    DOC_NO varchar(40),
    DOC_DATE date,
    ITEM_ID varchar(36),
    ITEM_DESCRIPTION varchar(120),
    ITEM_SPECIFICATION varchar(120),
    STATUS char(1),
    URGENT char(1),
    PLAN_QTY decimal(16,2),
    COMPLETED_QTY decimal(16,2),
    PLAN_START_DATE date,
    PLAN_COMPLETE_DATE date,
    ACTUAL_COMPLETE_DATE date,
    ApproveStatus char(1),
    ApproveDate date,
    ApproveBy varchar(36),
    Owner_Org_ROid varchar(36),
    Owner_Dept varchar(36),
    CreateBy varchar(36)
);

INSERT INTO ITEM VALUES
 ('I-001', 'A1001', '齿轮箱', 'GB-200'),
 ('I-002', 'A1002', '传动轴', 'DS-40'),
 ('I-003', 'A1003', '电机外壳', 'MH-7');
INSERT INTO `USER` VALUES
 ('U-001', 'zhangsan', '张三'),
 ('U-002', 'lisi', '李四');
INSERT INTO PLANT VALUES
 ('P-001', 'SH01', '上海一厂'),
 ('P-002', 'SZ01', '苏州工厂');
INSERT INTO ADMIN_UNIT VALUES
 ('D-001', 'PRD', '生产部'),
 ('D-002', 'QA', '品管部');
INSERT INTO MO VALUES
 ('MO-001', 'MO2023100001', '2023-10-08', 'I-001', '齿轮箱', 'GB-200', 'Y', 'N', 100, 100, '2023-10-09', '2023-10-20', '2023-10-19', 'Y', '2023-10-08', 'U-001', 'P-001', 'D-001', 'U-002'),
 ('MO-002', 'MO2023100002', '2023-10-15', 'I-002', '传动轴', 'DS-40', 'N', 'Y', 50, 0, '2023-10-16', '2023-10-30', NULL, 'N', NULL, NULL, 'P-001', 'D-001', 'U-002'),
 ('MO-003', 'MO2023110001', '2023-11-02', 'I-003', '电机外壳', 'MH-7', 'N', 'N', 200, 80, '2023-11-03', '2023-11-25', NULL, 'Y', '2023-11-02', 'U-001', 'P-002', 'D-002', 'U-001');
