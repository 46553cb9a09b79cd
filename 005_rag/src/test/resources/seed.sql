-- rows the graph-rag tests read: a domain, a module with its entities, a role, table metas
DELETE FROM t_e10_business_domain;
DELETE FROM t_e10_module;
DELETE FROM t_module_entity;
DELETE FROM t_role;
DELETE FROM t_table_meta;
DELETE FROM t_chat_history;
DELETE FROM t_sql_history;
INSERT INTO t_e10_business_domain (domain_code, domain_name) VALUES ('e103', '生产制造管理系统'), ('e104', '财务管理系统');
INSERT INTO t_e10_module (module_code, module_name, domain_code, entitys, entity_count) VALUES
 ('e10302', '工单管理', 'e103', 'MO, ITEM', 2),
 ('e10303', '工艺管理', 'e103', '', 0);
INSERT INTO t_module_entity (entity_code, entity_name, field_codes, field_names, term, plan_entity) VALUES
 ('MO', '工单', 'DOC_NO,STATUS', '工单单号,状态', '制令单,生产工单', true),
 ('ITEM', '品号信息', 'ITEM_CODE,ITEM_NAME', '品号,品名', '物料', true),
 ('PLANT', '工厂', 'PLANT_NAME', '工厂名称', '厂区', false);
INSERT INTO t_role (role_code, role_name) VALUES ('manager', '经理');
INSERT INTO t_table_meta (name, tag, metastr, sub_tables, fk_tables) VALUES
 ('db', 'db', 'MO[工单],ITEM[品号信息],USER[用户]', '[]', '[]'),
 ('MO', 'table', E'表名:MO[工单]\n字段:\n- MO_ID[主键]\n- DOC_NO[工单单号]\n- ITEM_ID[品号,关联ITEM.ITEM_ID]\n- STATUS[状态 Y:已完工 N:未完工]', '[]', '["ITEM"]'),
 ('ITEM', 'table', E'表名:ITEM[品号信息]\n字段:\n- ITEM_ID[主键]\n- ITEM_CODE[品号]\n- ITEM_NAME[品名]', '[]', '[]');
