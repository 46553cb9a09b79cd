/*
 * Reads field-metadata rows from scl_table_field for the product version set in configuration,
 * using the JdbcTemplate that BaseDbService supplies. Neither query method works until
 * initJdbcTemplate has run, which Spring does after injection.
 */
package com.drarenor.athenai.graph.rag.baseDb.service;

import com.drarenor.athenai.graph.rag.baseDb.entity.TableFieldEntity;
import com.drarenor.athenai.graph.rag.baseDb.rowMapper.TableFieldRowMapper;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class TableFieldService {
    @Value("${e10.product_version_id}")
    private int product_version_id;

    @Autowired
    BaseDbService baseDbService;

    private JdbcTemplate jdbcTemplate;

    /**
     * Runs after baseDbService is injected, so the template can be fetched here. A query made
     * before this would dereference a null jdbcTemplate.
     */
    @PostConstruct
    public void initJdbcTemplate() {
        System.out.println("initJdbcTemplate(TableFieldService)");
        jdbcTemplate = baseDbService.getJdbcTemplate();
    }

    public List<TableFieldEntity> findAllTableField() {
        String sql = "select * from scl_table_field where product_version_id = " + product_version_id;
        return this.jdbcTemplate.query(sql, new TableFieldRowMapper());
    }

    public List<TableFieldEntity> findAllFkField() {
        // Only rows with a relation_field_id are returned, that is, fields that point at another
        // field.
        String sql = "select * from scl_table_field where product_version_id = " + product_version_id +" and  relation_field_id is not null";
        return this.jdbcTemplate.query(sql, new TableFieldRowMapper());
    }
}
