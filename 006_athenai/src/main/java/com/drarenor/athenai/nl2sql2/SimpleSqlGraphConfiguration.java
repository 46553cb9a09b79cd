/*
 * Declares the simple NL2SQL state graph. Every state key uses ReplaceStrategy. The flow runs
 * START → prepare info → scenario match, then branches through ScenarioDispatcher either to
 * scenario parse → table output → END or to general process → END. The graph is also rendered as
 * PlantUML and logged when the bean is built.
 */
package com.drarenor.athenai.nl2sql2;

import static com.alibaba.cloud.ai.graph.StateGraph.END;
import static com.alibaba.cloud.ai.graph.StateGraph.START;
import static com.alibaba.cloud.ai.graph.action.AsyncEdgeAction.edge_async;
import static com.alibaba.cloud.ai.graph.action.AsyncNodeAction.node_async;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_GENERAL_PROCESS;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_PREPARE_INFO;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_SCENARIO_MATCH;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_SCENARIO_PARSE;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_SIMPLE_OUTPUT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_EVIDENCES;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_OUTPUT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY1;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SCENARIO_MATCH;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SCENARIO_RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SQL_RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_TABLES;

import com.alibaba.cloud.ai.graph.GraphRepresentation;
import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.KeyStrategyFactory;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.alibaba.cloud.ai.graph.state.strategy.ReplaceStrategy;
import com.drarenor.athenai.nl2sql2.edge.ScenarioDispatcher;
import com.drarenor.athenai.nl2sql2.node.GeneralProcessNode;
import com.drarenor.athenai.nl2sql2.node.PrepareInfoNode;
import com.drarenor.athenai.nl2sql2.node.ScenarioMatchNode;
import com.drarenor.athenai.nl2sql2.node.ScenarioParseNode;
import com.drarenor.athenai.nl2sql2.node.TableDataOutputNode;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class SimpleSqlGraphConfiguration {

    @Autowired
    PrepareInfoNode prepareInfoNode;

    @Autowired
    GeneralProcessNode generalProcessNode;

    @Autowired
    ScenarioMatchNode scenarioMatchNode;

    @Autowired
    ScenarioParseNode scenarioParseNode;

    /**
     * The TableDataOutputNode bean is registered under NODE_SIMPLE_OUTPUT, which is the step that
     * follows scenario parsing.
     */
    @Autowired
    TableDataOutputNode simpleOutputNode;

    /**
     * The same graph is published under two bean names; SimpleSqlGraphService selects it by
     * "simpleNl2sqlGraph".
     */
    @Bean({"simpleNl2sqlGraph", "nl2sqlGraph"})
    public StateGraph simpleNl2sqlGraph() throws GraphStateException {
        // Each listed key uses ReplaceStrategy, so a node's update overwrites the previous value
        // instead of being combined with it.
        KeyStrategyFactory keyStrategyFactory = () -> {
            HashMap<String, KeyStrategy> keyStrategyHashMap = new HashMap<>();
            keyStrategyHashMap.put(STATE_AGENT, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_OUTPUT, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_QUERY, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_QUERY1, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_EVIDENCES, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_TABLES, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_SCENARIO_MATCH, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_SCENARIO_RESULT, new ReplaceStrategy());
            keyStrategyHashMap.put(STATE_SQL_RESULT, new ReplaceStrategy());
            keyStrategyHashMap.put(RESULT, new ReplaceStrategy());
            return keyStrategyHashMap;
        };

        // Node ids come from SimpleSqlConstants, and node_async wraps each node's action for the
        // graph's asynchronous runner. The conditional-edge map that follows sends the
        // dispatcher's result to the node of the same name.
        StateGraph stateGraph = new StateGraph("simpleNl2sqlGraph", keyStrategyFactory)
                .addNode(NODE_PREPARE_INFO, node_async(prepareInfoNode))
                .addNode(NODE_GENERAL_PROCESS, node_async(generalProcessNode))
                .addNode(NODE_SCENARIO_MATCH, node_async(scenarioMatchNode))
                .addNode(NODE_SCENARIO_PARSE, node_async(scenarioParseNode))
                .addNode(NODE_SIMPLE_OUTPUT, node_async(simpleOutputNode));

        //order edge
        stateGraph.addEdge(START, NODE_PREPARE_INFO)
                .addEdge(NODE_PREPARE_INFO, NODE_SCENARIO_MATCH)
                .addConditionalEdges(NODE_SCENARIO_MATCH, edge_async(new ScenarioDispatcher()),
                    Map.of(
                            NODE_SCENARIO_PARSE, NODE_SCENARIO_PARSE,
                            NODE_GENERAL_PROCESS, NODE_GENERAL_PROCESS))
                .addEdge(NODE_SCENARIO_PARSE, NODE_SIMPLE_OUTPUT)
                .addEdge(NODE_GENERAL_PROCESS, END)
                .addEdge(NODE_SIMPLE_OUTPUT, END);



        // The PlantUML text is built only for the log and does not change the graph that is
        // returned.
        GraphRepresentation graphRepresentation = stateGraph.getGraph(GraphRepresentation.Type.PLANTUML, "简单通用助理");
        log.info("\n\n");
        log.info(graphRepresentation.content());
        log.info("\n\n");
        // The graph is returned uncompiled; SimpleSqlGraphService compiles it once at startup.
        return stateGraph;
    }
}
