/*
 * Reads and updates rows of t_validate_sql, either all of them or only those whose error flag is
 * true. update rewrites a, q, error and data together by id. updateSql changes only a and leaves
 * error and data as stored.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.QA;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class QADao {
    @Autowired
    private JdbcTemplate jdbcTemplate;


    public List<QA> findAll() {
        String sql = "select * from t_validate_sql";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(QA.class));
    }

    public List<QA> findErrorQA() {
        // Rows whose error is false or null are excluded.
        String sql = "select * from t_validate_sql where error = true";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(QA.class));
    }

    public void update(QA qa) {
        String sql = "update t_validate_sql set  a =?, q = ?, error = ?, data = ? where id = ?";
        // Parameter order must follow the SET list and then id; an unknown id changes nothing.
        jdbcTemplate.update(sql, qa.getA(), qa.getQ(), qa.getError(), qa.getData(), qa.getId());
    }

    public void updateSql(QA qa) {
        String sql = "update t_validate_sql set a = ? where id = ?";
        jdbcTemplate.update(sql, qa.getA(), qa.getId());
    }
}
