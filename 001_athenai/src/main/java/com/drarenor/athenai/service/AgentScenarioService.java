/*
 * Applies the shared table-and-vector knowledge logic to agent scenario rows and their mapper,
 * adding no behaviour of its own.
 */
package com.drarenor.athenai.service;

import com.drarenor.athenai.entity.AgentScenario;
import com.drarenor.athenai.mapper.AgentScenarioMapper;

import org.springframework.stereotype.Service;

@Service
public class AgentScenarioService extends AbstractKnowledgeBaseService<AgentScenarioMapper, AgentScenario> {

}
