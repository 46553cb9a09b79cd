/*
 * Contract for running SQL against an agent's database, returning a result object or text.
 */
package com.drarenor.athenai.nl2sql.service;

import com.drarenor.athenai.nl2sql.connector.bo.ResultSetBO;

public interface SqlExecutorService {
    ResultSetBO executeSqlAndReturnObject(String agent, String sql) throws Exception;

    String executeSql(String agent, String sql) throws Exception;
}
