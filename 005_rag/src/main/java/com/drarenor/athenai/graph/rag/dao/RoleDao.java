/*
 * Returns every row of the role table as Role beans, mapped by matching column names to
 * properties, with no filter, paging or ordering.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.Role;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RoleDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<Role> findAll() {
        String sql = "select * from t_role";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(Role.class));
    }
}
