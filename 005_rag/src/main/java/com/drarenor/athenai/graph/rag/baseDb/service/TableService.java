/*
 * Lists table metadata from scl_table for the configured product version and maps the rows with
 * BeanPropertyRowMapper. Like TableFieldService, it borrows BaseDbService's JdbcTemplate in a
 * post-construct hook.
 */
package com.drarenor.athenai.graph.rag.baseDb.service;

import com.drarenor.athenai.graph.rag.baseDb.entity.TableEntity;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TableService {
    @Value("${e10.product_version_id}")
    private int product_version_id;

    @Autowired
    BaseDbService baseDbService;

    private JdbcTemplate jdbcTemplate;

    @PostConstruct
    public void initJdbcTemplate() {
        System.out.println("initJdbcTemplate(baseDb)");
        jdbcTemplate = baseDbService.getJdbcTemplate();
    }

    public List<TableEntity> findAllTable() {
        String sql = "select * from scl_table where product_version_id = "+product_version_id;
        // BeanPropertyRowMapper matches columns to TableEntity properties by name, including
        // underscore to camelCase. A renamed column must therefore be mirrored in the entity.
        return this.jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableEntity.class));
    }

    public List<TableEntity> findAllSubTable() {
        // Tables whose parent_id is 0 are excluded, leaving only rows that have a parent table.
        String sql = "select * from scl_table where product_version_id = "+ product_version_id + " and parent_id != 0";
        return this.jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableEntity.class));
    }
}
