package com.drarenor.athenai.graph.rag.service;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class E10DbService {

    private final JdbcTemplate jdbcTemplate;

    public E10DbService() {

        System.out.println("E10DbService init");

        SQLServerDataSource dataSource = new SQLServerDataSource();
        dataSource.setURL("jdbc:sqlserver://203.0.113.10:1433;databaseName=E10_80_KF;encrypt=false;");
        dataSource.setUser("sa");
        dataSource.setPassword("<password>");

        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public List<Map<String, Object>> query(String sql) {
        return jdbcTemplate.queryForList(sql);
    }

    public List<Map<String, Object>> queryEx(String sql) throws SQLException {
        try {
            return jdbcTemplate.queryForList(sql);
        } catch (Exception e) {
            throw new SQLException("SQL Server 查询异常:" + e.getMessage());
        }
    }
}
