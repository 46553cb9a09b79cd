-- athenai NL2SQL tables (PostgreSQL); run at start by spring.sql.init
CREATE TABLE IF NOT EXISTS t_table_info (
    id bigserial PRIMARY KEY,
    vector_id text,
    vector_type varchar(64),
    status integer,
    seq integer,
    code varchar(128),
    name varchar(255),
    description text,
    prompt text,
    creator varchar(128),
    type varchar(64),
    category varchar(128),
    parent_code varchar(128),
    agent varchar(128),
    createTime timestamp,
    updateTime timestamp,
    primary_key varchar(255),
    foreign_key text
);
CREATE TABLE IF NOT EXISTS t_column_info (
    id bigserial PRIMARY KEY,
    vector_id text,
    vector_type varchar(64),
    status integer,
    seq integer,
    code varchar(128),
    name varchar(255),
    description text,
    prompt text,
    creator varchar(128),
    type varchar(64),
    category varchar(128),
    parent_code varchar(128),
    agent varchar(128),
    createTime timestamp,
    updateTime timestamp,
    table_name varchar(128),
    db_type varchar(64),
    foreign_key varchar(255)
);
CREATE TABLE IF NOT EXISTS t_schema_info (
    id bigserial PRIMARY KEY,
    agent varchar(128),
    url varchar(512),
    username varchar(128),
    password varchar(128),
    dialect_type varchar(32)
);
-- the business database of the agent the scenario endpoints use: the ERP database (MariaDB e10 here)
INSERT INTO t_schema_info (agent, url, username, password, dialect_type)
SELECT 'e10_80_1', 'jdbc:mariadb://127.0.0.1:3306/e10', 'e10', 'e10', 'mysql'
WHERE NOT EXISTS (SELECT 1 FROM t_schema_info WHERE agent = 'e10_80_1');
