/*
 * MyBatis-Plus mapper for AgentInfo that adds a lookup by code, returning one matching row or null
 * when none matches.
 */
package com.drarenor.athenai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.entity.AgentInfo;

import org.apache.ibatis.annotations.Select;

public interface AgentInfoMapper extends BaseMapper<AgentInfo> {

    @Select("select * from t_agent_info where code=#{code} limit 1")
    AgentInfo agent(String code);
}
