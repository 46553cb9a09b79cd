/*
 * Looks up a stored SQL string for a table name from the table_name-keyed foreign-key table.
 */
package com.drarenor.athenai.graph.rag.dao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class FkDao {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public String getFkSql(String tableName) {
        String sql = "select sql_str from t_table_fk ttf where table_name=?";
        List<String> fkSql = jdbcTemplate.query(sql, (rs, rowNum) -> rs.getString("sql_str"), tableName);

        // If several rows match, only the first one returned is used; with no rows the method
        // returns an empty string instead of null.
        if (fkSql.size() > 0) {
            return fkSql.get(0);
        }

        return "";
    }
}
