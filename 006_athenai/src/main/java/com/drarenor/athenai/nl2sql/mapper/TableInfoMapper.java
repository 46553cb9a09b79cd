/*
 * Reads and deletes the table descriptions in t_table_info within one agent; inserts and updates
 * come from BaseMapper.
 */
package com.drarenor.athenai.nl2sql.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.nl2sql.entity.TableInfo;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface TableInfoMapper extends BaseMapper<TableInfo> {

    /**
     * Returns only the codes, in id order.
     */
    @Select("select code from t_table_info where agent=#{agent} order by id")
    List<String> findCodeByAgent(@Param("agent") String agent);

    /**
     * Uses the same IN expansion as ColumnInfoMapper, so codes must not be empty.
     */
    @Select("<script>select * from t_table_info where agent=#{agent} and code in "
            + "<foreach collection='codes' item='code' open='(' separator=',' close=')'>#{code}</foreach></script>")
    List<TableInfo> findByCodes(@Param("codes") List<String> codes, @Param("agent") String agent);

    @Select("select * from t_table_info where code=#{code} and agent=#{agent} limit 1")
    TableInfo findByCode(@Param("code") String code, @Param("agent") String agent);

    /**
     * Removes only the table row; its rows in t_column_info need ColumnInfoMapper.deleteByTable.
     */
    @Delete("delete from t_table_info where code=#{code} and agent=#{agent}")
    Integer deleteByCode(@Param("code") String code, @Param("agent") String agent);
}
