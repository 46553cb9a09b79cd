/*
 * Manages module entity rows, each holding an entity code and name, field codes and names, a term,
 * and a plan_entity flag. Every read selects the fixed COLUMN_NAMES list rather than *, so a bean
 * property outside that list keeps its default. findEntitysByCode and findAllEntityWithCase return
 * only rows with plan_entity true, while findAllEntity and the id and code lookups ignore the
 * flag. The two update methods match rows by id and never write plan_entity.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.ModuleEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class ModuleEntityDao {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    private static final String TABLE_NAME = "t_module_entity";
    /**
     * Shared by every select here, so a column must be added to this list before
     * BeanPropertyRowMapper can fill the matching property.
     */
    private static final String COLUMN_NAMES = "id, entity_code, entity_name, field_codes, field_names, term, plan_entity";

    public List<ModuleEntity> findEntitysByCode(String entityCodes) {
        // The input is a comma-separated string; for example " a,, b " becomes [a, b] after
        // trimming and dropping blank pieces.
        List<String> codeList = Arrays.stream(entityCodes.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        // an empty code list still has to yield a valid "in" clause
        if (codeList.isEmpty()) {
            codeList = List.of("");
        }
        // Builds one placeholder per code, so [a, b] gives "?,?" and the codes are bound as
        // parameters rather than spliced into the SQL.
        String entityCodesString = String.join(",", Collections.nCopies(codeList.size(), "?"));

        // Codes that exist but have plan_entity false are left out of the result.
        String sql = "select " + COLUMN_NAMES + " from " + TABLE_NAME + " where entity_code in ( " + entityCodesString + " ) and plan_entity=true";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ModuleEntity.class), codeList.toArray());
    }

    public List<ModuleEntity> findAllEntity() {
        String sql = "select " + COLUMN_NAMES + " from " + TABLE_NAME;
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ModuleEntity.class));
    }

    public List<ModuleEntity> findAllEntityWithCase() {
        String sql = "select " + COLUMN_NAMES + " from " + TABLE_NAME + " where plan_entity=true";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ModuleEntity.class));
    }

    public void updateEntity(ModuleEntity entity) {
        String sql = "update " + TABLE_NAME + " set entity_code = ?, entity_name = ?, field_codes = ?, field_names = ?, term = ? where id = ?";
        // Rewrites all five editable columns at once, so a null in the bean stores NULL in that
        // column.
        jdbcTemplate.update(sql, entity.getEntityCode(), entity.getEntityName(), entity.getFiledCodes(), entity.getFiledNames(), entity.getTerm(), entity.getId());
    }

    public void updateTerm(ModuleEntity entity) {
        String sql = "update " + TABLE_NAME + " set term = ? where id = ?";
        // Touches only term, leaving the codes and names as they are.
        jdbcTemplate.update(sql, entity.getTerm(), entity.getId());
    }

    public ModuleEntity getEntityById(long id) {
        String sql = "select " + COLUMN_NAMES + " from " + TABLE_NAME + " where id = ?";
        List<ModuleEntity> entitys = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ModuleEntity.class), id);

        // Returns null when no row has that id.
        return entitys.size() > 0 ? entitys.get(0) : null;
    }

    public ModuleEntity getEntityByCode(String entityCode) {
        String sql = "select " + COLUMN_NAMES + " from " + TABLE_NAME + " where entity_code = ?";
        List<ModuleEntity> entitys = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(ModuleEntity.class), entityCode);
        // If several rows share the code, the first one returned is used; returns null when none
        // match.
        return entitys.size() > 0 ? entitys.get(0) : null;
    }
}
