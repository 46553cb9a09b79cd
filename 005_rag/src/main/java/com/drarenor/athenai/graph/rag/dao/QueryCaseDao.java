/*
 * Checks whether the vector store's SQL example table already holds a query_plan example for a
 * given main table, reading two keys from its JSON metadata column.
 */
package com.drarenor.athenai.graph.rag.dao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class QueryCaseDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public boolean exsitEntity(String entityCode) {
        String sql = """
                select count(*)  from vector_store_sql_example
                where metadata->>'mainTable'= ?  and metadata->>'sourceFrom' = 'query_plan'
                """;
        // count(*) always returns exactly one row, so unboxing to int never meets null.
        int count = jdbcTemplate.queryForObject(sql, Integer.class, entityCode);
        if (count > 0)
            return true;

        return false;
    }
}
