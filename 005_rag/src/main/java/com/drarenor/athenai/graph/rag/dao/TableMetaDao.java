/*
 * Keeps per-table metadata in t_table_meta: a tag, a text form (metastr), a JSON form, and lists
 * of sub-tables and foreign-key tables. A row named db holds the metadata that getDbMeta reads.
 * Rows are looked up by name or id. update matches on name and updateMetaStrById matches on id,
 * while clean empties the table so it can be filled again through insert.
 */
package com.drarenor.athenai.graph.rag.dao;

import com.drarenor.athenai.graph.rag.entity.TableMeta;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class TableMetaDao {

    private static final String TABLE_NAME = "t_table_meta";
    @Autowired
    private JdbcTemplate jdbcTemplate;


    public String getDbMeta() {
        String sql = "select metastr from " + TABLE_NAME + " where name = 'db'";
        // queryForObject throws EmptyResultDataAccessException when there is no db row and
        // IncorrectResultSizeDataAccessException when there is more than one.
        return jdbcTemplate.queryForObject(sql, String.class);
    }

    public int insert(TableMeta tableMeta) {
        String sql = "insert into " + TABLE_NAME + "(name,tag,metastr,sub_tables,fk_tables,metajson) values(?,?,?,?,?,?)";
        // id is not supplied, so its value comes from the table's default; returns the number of
        // rows inserted.
        return jdbcTemplate.update(sql, tableMeta.getName(), tableMeta.getTag(), tableMeta.getMetastr(), tableMeta.getSubTables(), tableMeta.getFkTables(), tableMeta.getMetajson());
    }

    public TableMeta getTableMetaByName(String name) {
        String sql = "select * from " + TABLE_NAME + " where name = ?";
        List<TableMeta> tableMetas = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableMeta.class), name);
        return tableMetas.isEmpty() ? null : tableMetas.get(0);
    }

    public TableMeta getTableMetaById(long id) {
        String sql = "select * from " + TABLE_NAME + " where id = ?";
        List<TableMeta> tableMetas = jdbcTemplate.query(sql, new BeanPropertyRowMapper<>(TableMeta.class), id);
        return tableMetas.isEmpty() ? null : tableMetas.get(0);
    }

    public int updateMetaStrById(long id, String metastr, String subTables) {
        String sql = "update " + TABLE_NAME + " set metastr = ?, sub_tables=? where id = ?";
        // Updates only metastr and sub_tables; tag, metajson and fk_tables keep their stored
        // values.
        return jdbcTemplate.update(sql, metastr, subTables, id);
    }

    public int update(TableMeta tableMeta) {
        String sql = "update " + TABLE_NAME + " set tag = ?,metastr=?,metajson=?,sub_tables=?,fk_tables=? where name = ?";
        // name is the match key and cannot be changed through this method; every row with that
        // name is rewritten, and the call returns 0 when none match.
        return jdbcTemplate.update(sql, tableMeta.getTag(), tableMeta.getMetastr(), tableMeta.getMetajson(), tableMeta.getSubTables(), tableMeta.getFkTables(), tableMeta.getName());
    }

    public void clean() {
        String sql = "delete from " + TABLE_NAME;
        // Deletes every row, including the db row, so getDbMeta throws until that row is inserted
        // again.
        jdbcTemplate.update(sql);
    }
}
