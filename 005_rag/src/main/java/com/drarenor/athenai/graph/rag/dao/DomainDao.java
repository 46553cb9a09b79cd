/*
 * Loads every row of the business domain table into Domain beans, matching columns to properties
 * by name through BeanPropertyRowMapper; nothing is filtered or ordered, so rows come in whatever
 * order the database returns.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.Domain;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DomainDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static final String TABLE_NAME = "t_e10_business_domain";

    public List<Domain> findAll() {
        String sql = "select * from " + TABLE_NAME;
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(Domain.class));
    }
}
