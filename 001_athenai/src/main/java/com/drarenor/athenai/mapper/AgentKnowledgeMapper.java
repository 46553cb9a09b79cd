/*
 * MyBatis-Plus mapper giving AgentKnowledge only the CRUD methods inherited from BaseMapper.
 */
package com.drarenor.athenai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drarenor.athenai.entity.AgentKnowledge;

public interface AgentKnowledgeMapper extends BaseMapper<AgentKnowledge> {

}
