/*
 * Entity mapped by MyBatis-Plus to table t_agent_info, adding three string columns to the
 * inherited KnowledgeBase fields; Lombok equality compares only these three.
 */
package com.drarenor.athenai.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athenai.domain.KnowledgeBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@TableName("t_agent_info")
@Data
public class AgentInfo extends KnowledgeBase {

    private String toolNames;

    private String workType;

    private String graphCode;
}
