/*
 * Runs SQL on behalf of an agent. It looks up the agent's DbConfig, picks the injected Accessor
 * whose type matches the config's dialect, and executes the statement. executeSql adds timing logs
 * and renders the ResultSetBO as a markdown table through MdTableGenerator.
 */
package com.drarenor.athenai.nl2sql.service.impl;

import com.drarenor.athenai.nl2sql.connector.MdTableGenerator;
import com.drarenor.athenai.nl2sql.connector.accessor.Accessor;
import com.drarenor.athenai.nl2sql.connector.bo.DbQueryParameter;
import com.drarenor.athenai.nl2sql.connector.bo.ResultSetBO;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;
import com.drarenor.athenai.nl2sql.service.SqlAsistantService;
import com.drarenor.athenai.nl2sql.service.SqlExecutorService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class DbSqlExecutor implements SqlExecutorService {
    @Autowired
    SqlAsistantService sqlAsistantService;
    @Autowired
    private List<Accessor> accessors;

    @Override
    public ResultSetBO executeSqlAndReturnObject(String agent, String sql) throws Exception {
        DbConfig dbConfig = sqlAsistantService.getDbConfig(agent);
        // Spring's Assert turns a missing config or an unmatched dialect into an
        // IllegalArgumentException before any query runs.
        Assert.notNull(dbConfig, "dbConfig is null");
        Accessor accessor = getAccessor(dbConfig.getDialectType());
        Assert.notNull(accessor, "accessor is null");
        DbQueryParameter parameter = new DbQueryParameter();
        parameter.setSql(sql);
        return accessor.executeSqlAndReturnObject(dbConfig, parameter);
    }

    @Override
    public String executeSql(String agent, String sql) throws Exception {
        log.info("开始执行sql: {} ", sql);
        long start = System.currentTimeMillis();
        ResultSetBO resultSetBO = executeSqlAndReturnObject(agent, sql);
        log.info("执行sql完成,spend: {} ", System.currentTimeMillis() - start);
        return MdTableGenerator.generateTable(resultSetBO);
    }

    /**
     * The type is compared with the dialect ignoring case, so "MySQL" matches "mysql". The scan
     * does not stop early, so when several accessors match the last one in the list wins; no match
     * returns null.
     */
    public Accessor getAccessor(String dialectType) {
        Accessor accessor = null;
        for (Accessor candidate : accessors) {
            if (candidate.getDbAccessorType().equalsIgnoreCase(dialectType)) {
                accessor = candidate;
            }
        }
        return accessor;
    }


}
