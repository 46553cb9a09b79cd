package com.drarenor.athenai.nl2sql.connector.config;

import lombok.Data;

/**
 * The business database a SQL runs on: JDBC URL, user, password and SQL dialect.
 */
@Data
public class DbConfig {

    private String url;

    private String username;

    private String password;

    /**
     * The dialect name, such as "mysql", the name MysqlAccessor reports.
     */
    private String dialectType;
}
