-- graph-rag tables (PostgreSQL); run at start by spring.sql.init
CREATE TABLE IF NOT EXISTS t_chat_history (
    id bigserial PRIMARY KEY,
    chatid varchar(128),
    turn integer,
    query text,
    generated_sql text,
    db_data text,
    created_at timestamp DEFAULT now()
);
CREATE TABLE IF NOT EXISTS t_sql_history (
    id bigserial PRIMARY KEY,
    query text,
    sql_str text,
    used integer DEFAULT 0,
    data_size integer DEFAULT 0,
    create_time timestamp DEFAULT now()
);
CREATE TABLE IF NOT EXISTS t_e10_business_domain (
    id bigserial PRIMARY KEY,
    domain_code varchar(64),
    domain_name varchar(128)
);
CREATE TABLE IF NOT EXISTS t_e10_module (
    id bigserial PRIMARY KEY,
    module_code varchar(64),
    module_name varchar(128),
    domain_code varchar(64),
    entitys text,
    entity_count integer DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_module_entity (
    id bigserial PRIMARY KEY,
    entity_code varchar(128),
    entity_name varchar(128),
    field_codes text,
    field_names text,
    term text,
    plan_entity boolean DEFAULT false
);
CREATE TABLE IF NOT EXISTS t_role (
    id bigserial PRIMARY KEY,
    role_code varchar(64),
    role_name varchar(128)
);
CREATE TABLE IF NOT EXISTS t_table_meta (
    id bigserial PRIMARY KEY,
    name varchar(128),
    tag varchar(128),
    metastr text,
    sub_tables text DEFAULT '[]',
    fk_tables text DEFAULT '[]',
    metajson text
);
