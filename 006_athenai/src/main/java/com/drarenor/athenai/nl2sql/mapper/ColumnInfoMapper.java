/*
 * Reads and deletes the column descriptions in t_column_info. Each query here is limited to one
 * agent; inserts and updates come from MyBatis-Plus BaseMapper.
 */
package com.drarenor.athenai.nl2sql.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.nl2sql.entity.ColumnInfo;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface ColumnInfoMapper extends BaseMapper<ColumnInfo> {

    /**
     * limit 1 returns one row even if a code repeats within the agent, and null when none matches.
     */
    @Select("select * from t_column_info where code=#{code} and agent=#{agent} limit 1")
    ColumnInfo findByCode(@Param("code") String code, @Param("agent") String agent);

    /**
     * The foreach expands codes into an IN list. codes must not be empty, or the clause is not
     * valid SQL.
     */
    @Select("<script>select * from t_column_info where agent=#{agent} and code in "
            + "<foreach collection='codes' item='code' open='(' separator=',' close=')'>#{code}</foreach></script>")
    List<ColumnInfo> findByCodes(@Param("codes") List<String> codes, @Param("agent") String agent);

    @Select("select * from t_column_info where table_name=#{table} and agent=#{agent} order by id")
    List<ColumnInfo> findByTableCode(@Param("table") String table, @Param("agent") String agent);

    @Delete("delete from t_column_info where code=#{code} and agent=#{agent}")
    Integer deleteByCode(@Param("code") String code, @Param("agent") String agent);

    /**
     * Returns the count of removed rows, 0 when none matched.
     */
    @Delete("delete from t_column_info where table_name=#{table} and agent=#{agent}")
    Integer deleteByTable(@Param("table") String table, @Param("agent") String agent);
}
