/*
 * Turns each row of a field-metadata query into a TableFieldEntity by reading its named columns.
 * TableFieldService passes a new instance to each of its JdbcTemplate queries.
 */
package com.drarenor.athenai.graph.rag.baseDb.rowMapper;

import com.drarenor.athenai.graph.rag.baseDb.entity.TableFieldEntity;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class TableFieldRowMapper implements RowMapper<TableFieldEntity> {
    @Override
    public TableFieldEntity mapRow(ResultSet rs, int rowNum) throws SQLException {
        TableFieldEntity tableFieldEntity = new TableFieldEntity();
        tableFieldEntity.setId(rs.getLong("id"));
        tableFieldEntity.setProductVersionId(rs.getLong("product_version_id"));
        tableFieldEntity.setTableId(rs.getLong("table_id"));
        tableFieldEntity.setName(rs.getString("name"));
        tableFieldEntity.setDisplayName(rs.getString("display_name"));
        tableFieldEntity.setDataType(rs.getString("data_type"));
        tableFieldEntity.setLength(rs.getInt("length"));
        // JDBC getLong returns 0 for SQL NULL, so a field with no relation gets relationFieldId 0
        // rather than null. A NULL length or flag likewise becomes 0 or false.
        tableFieldEntity.setRelationFieldId(rs.getLong("relation_field_id"));
        tableFieldEntity.setPrimaryKey(rs.getBoolean("is_primary_key"));
        tableFieldEntity.setRequired(rs.getBoolean("is_required"));
        tableFieldEntity.setUnique(rs.getBoolean("is_unique"));
        return tableFieldEntity;
    }
}
