/*
 * Maps table agt_agent_knowledge onto the inherited KnowledgeBase fields alone; with no own fields
 * and callSuper false, Lombok equals treats any two instances as equal.
 */
package com.drarenor.athenai.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athenai.domain.KnowledgeBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@TableName("agt_agent_knowledge")
@Data
public class AgentKnowledge extends KnowledgeBase {

}
