/*
 * Entity for table agt_agent_scenario that adds five string columns to the KnowledgeBase fields;
 * Lombok equals and hashCode use only these five.
 */
package com.drarenor.athenai.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athenai.domain.KnowledgeBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@TableName("agt_agent_scenario")
@Data
public class AgentScenario extends KnowledgeBase {

    private String accessStr;
    private String toolStr;
    private String coreTableStr;
    private String coreTableRelationStr;
    private String sqlDemoStr;

}
