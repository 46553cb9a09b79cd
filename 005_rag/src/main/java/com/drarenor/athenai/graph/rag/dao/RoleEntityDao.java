/*
 * Reads and updates role-to-entity rows. Each row holds a role code and name, an entity code and
 * name, field codes and names, and a term. The three readers map rows by hand into
 * RoleEntityRecord using the same constructor order, so any change to the record's components must
 * be repeated in each lambda. Only the two field columns can be written back, through
 * updateRoleEntityFields.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.RoleEntityRecord;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class RoleEntityDao {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public List<RoleEntityRecord> findRoleEntityByRoleCode(String roleCode) {
        String sql = "select * from t_role_entity where role_code = ?";
        // Columns are read by name, so the column order of select * does not matter, but the
        // argument order must match the record's components.
        return jdbcTemplate.query(sql, (rs, rowNum) ->
                        new RoleEntityRecord(
                                rs.getLong("id"),
                                rs.getString("role_code"),
                                rs.getString("role_name"),
                                rs.getString("entity_code"),
                                rs.getString("entity_name"),
                                rs.getString("field_codes"),
                                rs.getString("field_names"),
                                rs.getString("term")
                        )
                , roleCode);
    }

    public List<RoleEntityRecord> findAllRoleEntity() {
        String sql = "select * from t_role_entity";
        // Returns every grant for every role, unfiltered and unordered.
        return jdbcTemplate.query(sql, (rs, rowNum) ->
                new RoleEntityRecord(
                        rs.getLong("id"),
                        rs.getString("role_code"),
                        rs.getString("role_name"),
                        rs.getString("entity_code"),
                        rs.getString("entity_name"),
                        rs.getString("field_codes"),
                        rs.getString("field_names"),
                        rs.getString("term")
                )
        );
    }

    public RoleEntityRecord getRoleEntityById(Long id) {
        String sql = "select * from t_role_entity where id = ?";
        // Unlike the list readers, queryForObject throws EmptyResultDataAccessException when the
        // id is missing and IncorrectResultSizeDataAccessException when more than one row matches.
        return jdbcTemplate.queryForObject(sql, (rs, rowNum) ->
                new RoleEntityRecord(
                        rs.getLong("id"),
                        rs.getString("role_code"),
                        rs.getString("role_name"),
                        rs.getString("entity_code"),
                        rs.getString("entity_name"),
                        rs.getString("field_codes"),
                        rs.getString("field_names"),
                        rs.getString("term")
                )
                , id);
    }

    public void updateRoleEntityFields(Long id, String field_codes, String field_names) {
        String sql = "update t_role_entity set field_codes = ?, field_names = ? where id = ?";
        // Writes both field columns together; role, entity and term stay unchanged, and an unknown
        // id updates nothing.
        jdbcTemplate.update(sql, field_codes, field_names, id);
    }
}
