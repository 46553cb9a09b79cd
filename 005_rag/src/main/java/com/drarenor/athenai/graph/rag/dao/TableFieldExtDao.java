/*
 * Stores extra content for individual table columns, keyed by table name and field name, each with
 * a need_remove flag. Insert and update are separate calls. update matches on the table_name and
 * field_name pair and returns 0 when that pair has no row, which a caller can use to decide to
 * insert instead. Both writes return the affected row count from JdbcTemplate.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.TableFieldExt;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class TableFieldExtDao {
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public int insert(TableFieldExt tableFieldExt) {
        // Nothing here stops a second row for the same table and field pair.
        String sql = "insert into t_table_field_ext(table_name,field_name,content,need_remove) values(?,?,?,?)";
        return jdbcTemplate.update(sql,
                tableFieldExt.getTableName(),
                tableFieldExt.getFieldName(),
                tableFieldExt.getContent(),
                tableFieldExt.isNeedRemove());
    }

    public int update(TableFieldExt tableFieldExt) {
        // Matches on the table and field pair rather than an id, so every row sharing that pair is
        // rewritten.
        String sql = "update t_table_field_ext set content = ?, need_remove = ? where table_name = ? and field_name = ?";
        return jdbcTemplate.update(sql,
                tableFieldExt.getContent(),
                tableFieldExt.isNeedRemove(),
                tableFieldExt.getTableName(),
                tableFieldExt.getFieldName());
    }

    public TableFieldExt getTableFieldExt(String tableName, String fieldName) {
        String sql = "select * from t_table_field_ext where table_name = ? and field_name = ?";
        List<TableFieldExt> tableFieldExts = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableFieldExt.class),
                tableName,
                fieldName);
        // Returns null when the pair has no row, and the first row returned if there are several.
        return tableFieldExts.isEmpty() ? null : tableFieldExts.get(0);
    }

    public List<TableFieldExt> getTableFieldExts(String tableName) {
        // Returns every field entry for the table, or an empty list when there are none.
        String sql = "select * from t_table_field_ext where table_name = ?";
        return jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableFieldExt.class),
                tableName);
    }
}
