/*
 * Stores agents, giving each new one a Snowflake-generated code before saving, and fetches one
 * agent by code through the mapper's own agent query.
 */
package com.drarenor.athenai.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athenai.entity.AgentInfo;
import com.drarenor.athenai.mapper.AgentInfoMapper;
import com.drarenor.athenai.support.ComponentTool;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentInfoService extends ServiceImpl<AgentInfoMapper,AgentInfo> {

    @Autowired
    ComponentTool componentTool;

    public AgentInfo addAgent(AgentInfo agent){
        // Any code already set on the incoming agent is overwritten, so callers cannot choose it.
        agent.setCode(componentTool.generateId());
        super.save(agent);
        return agent;
    }

    public AgentInfo agent(String code) {
        return this.baseMapper.agent(code);
    }
}
