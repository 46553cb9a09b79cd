package com.drarenor.athenai.nl2sql.connector.accessor;

import com.drarenor.athenai.nl2sql.connector.bo.DbQueryParameter;
import com.drarenor.athenai.nl2sql.connector.bo.ResultSetBO;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;

/**
 * Runs SQL on a business database of one dialect.
 */
public interface Accessor {

    /**
     * The dialect this accessor serves, such as "mysql".
     */
    String getDbAccessorType();

    /**
     * Runs the parameter's SQL on the database the config points at.
     */
    ResultSetBO executeSqlAndReturnObject(DbConfig dbConfig, DbQueryParameter param) throws Exception;
}
