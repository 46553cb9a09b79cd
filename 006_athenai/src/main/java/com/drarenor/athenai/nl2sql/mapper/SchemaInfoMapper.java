/*
 * Looks up an agent's business database settings.
 */
package com.drarenor.athenai.nl2sql.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.nl2sql.entity.SchemaInfo;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

public interface SchemaInfoMapper extends BaseMapper<SchemaInfo> {

    /**
     * If an agent has several rows, the highest id wins; the result is null when it has none.
     */
    @Select("select * from t_schema_info where agent=#{agent} order by id desc limit 1")
    SchemaInfo getSchemaInfoByAgent(@Param("agent") String agent);
}
