/*
 * Runs raw SQL against a separate database set by the e10.datasource properties and returns each
 * row as a map from column name to value. The service builds its own data source rather than using
 * the application's default one.
 */
package com.drarenor.athenai.graph.rag.service;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Service;

@Service
public class E10DbService {

    private final JdbcTemplate jdbcTemplate;

    public E10DbService(@Value("${e10.datasource.url}") String url,
                        @Value("${e10.datasource.username}") String username,
                        @Value("${e10.datasource.password}") String password) {

        System.out.println("E10DbService init");

        // the JDBC driver follows the URL
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url, username, password);

        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public List<Map<String, Object>> query(String sql) {
        // Failures come out as Spring's unchecked DataAccessException. An empty result gives an
        // empty list.
        return jdbcTemplate.queryForList(sql);
    }

    public List<Map<String, Object>> queryEx(String sql) throws SQLException {
        try {
            return jdbcTemplate.queryForList(sql);
        } catch (Exception e) {
            // Any failure becomes a checked SQLException that carries only the original message,
            // not the exception itself as a cause.
            throw new SQLException("SQL Server 查询异常:" + e.getMessage());
        }
    }
}
