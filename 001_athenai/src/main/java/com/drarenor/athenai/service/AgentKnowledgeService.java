/*
 * Applies the shared table-and-vector knowledge logic to agent knowledge rows and their mapper,
 * adding no behaviour of its own.
 */
package com.drarenor.athenai.service;

import com.drarenor.athenai.entity.AgentKnowledge;
import com.drarenor.athenai.mapper.AgentKnowledgeMapper;

import org.springframework.stereotype.Service;

@Service
public class AgentKnowledgeService extends AbstractKnowledgeBaseService<AgentKnowledgeMapper, AgentKnowledge> {

}
