/*
 * Persists and reads records that pair a query with a SQL string, each with a usage counter and a
 * data size. findAll lists records newest first by create_time. increaseUsed bumps the counter and
 * resets create_time in the same statement, so a reused record moves to the top of findAll.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.History;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class HistoryDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static final String TABLE_NAME = "t_sql_history";

    public void insert(History h) {
        // id and create_time are not inserted, so their values come from the table's defaults.
        String sql = "insert into " + TABLE_NAME + "(query,sql_str,used,data_size) values(?,?,?,?)";
        jdbcTemplate.update(sql, h.getQuery(), h.getSqlStr(), h.getUsed(), h.getDataSize());
    }

    public History getById(Long id) {
        String sql = "select * from " + TABLE_NAME + " where id=?";

        List<History> list = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(History.class), id);

        // Returns null when no row has that id.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<History> findAll() {
        String sql = "select * from " + TABLE_NAME + " order by create_time desc";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(History.class));
    }

    public void increaseUsed(Long id) {
        // The increment happens inside one SQL statement rather than as a read and a write from
        // Java; now() AT TIME ZONE is PostgreSQL syntax.
        String sql = "update " + TABLE_NAME + " set used = used + 1 , create_time=now() AT TIME ZONE 'UTC-8' where id = ?";
        jdbcTemplate.update(sql, id);
    }

    public void updateDataSize(Long id, Integer dataSize) {
        // Changes only data_size; an unknown id updates no rows and raises no error.
        String sql = "update " + TABLE_NAME + " set data_size = ? where id = ?";
        jdbcTemplate.update(sql, dataSize, id);
    }
}
