/*
 * Shared names for the simple NL2SQL graph. The STATE_ values and RESULT are keys into
 * OverAllState, the NODE_ values are node ids, and EDGE_SCENARIO_DISPATCHER names the branching
 * edge.
 */
package com.drarenor.athenai.nl2sql2;

public interface SimpleSqlConstants {

    /**
     * NodeUtil reads STATE_AGENT and STATE_QUERY and rejects them when they are blank.
     */
    String STATE_AGENT = "agent";
    String STATE_OUTPUT = "output";
    String STATE_QUERY = "query";
    String STATE_QUERY1 = "query1";
    String STATE_EVIDENCES = "evidences";
    String STATE_TABLES = "tables";

    /**
     * 是否匹配了场景
     */
    String STATE_SCENARIO_MATCH = "STATE_SCENARIO_MATCH";
    /**
     * 场景返回的结果
     */
    String STATE_SCENARIO_RESULT = "STATE_SCENARIO_RESULT";

    /**
     * nl2sql返回的结果
     */
    String STATE_SQL_RESULT = "STATE_SQL_RESULT";

    /**
     * 大模型总结后result
     */
    String RESULT = "result";


    /**
     * NODE_SCENARIO_PARSE and NODE_GENERAL_PROCESS are also the keys of the conditional-edge map,
     * so the dispatcher must return one of these exact strings.
     */
    String NODE_GENERAL_PROCESS = "NODE_GENERAL_PROCESS";

    String NODE_SIMPLE_OUTPUT = "NODE_SIMPLE_OUTPUT";

    String NODE_PREPARE_INFO = "NODE_PREPARE_INFO";

    String NODE_SCENARIO_MATCH = "NODE_SCENARIO_MATCH";

    String NODE_SCENARIO_PARSE = "NODE_SCENARIO_PARSE";

    String EDGE_SCENARIO_DISPATCHER = "EDGE_SCENARIO_DISPATCHER";

    /**
     * 租户对应的场景库，以_scenario结尾
     */
    String agent_scenario_suffix = "_scenario";
}
