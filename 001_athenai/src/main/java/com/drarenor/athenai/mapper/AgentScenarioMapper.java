/*
 * MyBatis-Plus mapper giving AgentScenario only the CRUD methods inherited from BaseMapper.
 */
package com.drarenor.athenai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.entity.AgentScenario;

public interface AgentScenarioMapper extends BaseMapper<AgentScenario> {

}
