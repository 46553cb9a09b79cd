/*
 * Builds the compiled "queryByCase" state graph, which takes a user query through intent
 * detection, case lookup, SQL generation and execution, with a clarifier branch for errors. All
 * five nodes share the state keys, and each key uses ReplaceStrategy, so a node's output
 * overwrites the earlier value. queryIntentNode ends the run if it sets result; otherwise
 * queryCaseNode runs. After queryCaseNode, a set errorCode leads to clarifierNode; if errorCode is
 * not set, generateSqlNode runs and then sqlExecutorNode. sqlExecutorNode goes to END, or to
 * clarifierNode on errorCode, and clarifierNode always ends the run.
 */
package com.drarenor.athenai.graph.rag.graph;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.KeyStrategyFactory;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.action.AsyncNodeAction;
import com.alibaba.cloud.ai.graph.action.EdgeAction;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.alibaba.cloud.ai.graph.state.strategy.ReplaceStrategy;
import com.drarenor.athenai.graph.rag.graph.node.ClarifierNode;
import com.drarenor.athenai.graph.rag.graph.node.GenerateSqlNode;
import com.drarenor.athenai.graph.rag.graph.node.QueryCaseNode;
import com.drarenor.athenai.graph.rag.graph.node.QueryIntentNode;
import com.drarenor.athenai.graph.rag.graph.node.SqlExecutorNode;
import com.drarenor.athenai.graph.rag.utils.SpringContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import static com.alibaba.cloud.ai.graph.StateGraph.END;
import static com.alibaba.cloud.ai.graph.StateGraph.START;
import static com.alibaba.cloud.ai.graph.action.AsyncEdgeAction.edge_async;

public class E10QueryCaseGraphFactory {

    Logger logger = LoggerFactory.getLogger(E10QueryCaseGraphFactory.class);

    /**
     * Static, so each call wires and compiles a fresh graph; GraphStateException from wiring or
     * compiling is passed to the caller.
     */
    public static CompiledGraph build() throws GraphStateException {
        KeyStrategyFactory keyStrategyFactory = () -> {
            HashMap<String, KeyStrategy> map = new HashMap<>();
            map.put("input", new ReplaceStrategy());
            map.put("chatid", new ReplaceStrategy());
            map.put("moduleCode", new ReplaceStrategy());
            map.put("queryCaseSql", new ReplaceStrategy());
            map.put("caseTables", new ReplaceStrategy());
            map.put("tables", new ReplaceStrategy());
            map.put("followUp", new ReplaceStrategy());
            map.put("followUpQuestion", new ReplaceStrategy());
            map.put("resultData", new ReplaceStrategy());
            map.put("mainEntity", new ReplaceStrategy());
            map.put("needComfireEntity", new ReplaceStrategy());
            map.put("sql", new ReplaceStrategy());
            map.put("result", new ReplaceStrategy());
            map.put("errorCode", new ReplaceStrategy());
            map.put("errorMsg", new ReplaceStrategy());
            return map;
        };

        StateGraph subGraph = new StateGraph("queryByCase",keyStrategyFactory);

        // Each node lambda fetches its bean from the Spring context when the node runs, not when
        // the graph is built, so the context must be ready at run time. The bean must also
        // implement NodeAction, or the assignment does not compile.
        subGraph.addNode("queryIntentNode", AsyncNodeAction.node_async((state) -> {
            NodeAction node = SpringContextUtil.getBean(QueryIntentNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("queryCaseNode", AsyncNodeAction.node_async((state) -> {
            NodeAction node = SpringContextUtil.getBean(QueryCaseNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("generateSqlNode", AsyncNodeAction.node_async((state) -> {
            NodeAction node = SpringContextUtil.getBean(GenerateSqlNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("sqlExecutorNode", AsyncNodeAction.node_async((state) -> {
            NodeAction node = SpringContextUtil.getBean(SqlExecutorNode.class);
            return node.apply(state);
        }));

        subGraph.addNode("clarifierNode", AsyncNodeAction.node_async((state) -> {
            NodeAction node = SpringContextUtil.getBean(ClarifierNode.class);
            return node.apply(state);
        }));

        // hasLength treats any non-empty string as set. A result of "" or no result goes on to
        // queryCaseNode, while " " or any other text ends the graph.
        EdgeAction intentRoute = (state) -> {
            String result = state.value("result", String.class).orElse("");
            if (StringUtils.hasLength(result)) {
                return END;
            }
            return "queryCaseNode";
        };

        //查询结果路由,errorCode有值则走澄清节点，否则走生成sql节点
        EdgeAction caseQueryRoute = (state) -> {
            // errorCode is read with an empty default, so an absent key and an empty string both
            // count as no error.
            String errorCode = state.value("errorCode", String.class).orElse("");
            if (StringUtils.hasLength(errorCode)) {
                return "clarifierNode";
            }
            return "generateSqlNode";
        };

        //sql执行路由
        EdgeAction sqlExecutorRoute = (state) -> {
            // Same test as after case lookup: a non-empty errorCode after execution sends the run
            // to clarifierNode instead of finishing.
            String errorCode = state.value("errorCode", String.class).orElse("");
            if (StringUtils.hasLength(errorCode)) {
                return "clarifierNode";
            }
            return END;
        };


        subGraph.addEdge(START, "queryIntentNode");

        // The map's keys must match the route's return values; each key maps to the node of the
        // same name.
        subGraph.addConditionalEdges("queryIntentNode", edge_async(intentRoute), Map.of(END, END,
                "queryCaseNode", "queryCaseNode"));

        subGraph.addConditionalEdges("queryCaseNode", edge_async(caseQueryRoute), Map.of(
                "generateSqlNode", "generateSqlNode",
                "clarifierNode", "clarifierNode"));

        // Unconditional: generated SQL always goes straight to execution.
        subGraph.addEdge("generateSqlNode", "sqlExecutorNode");

        subGraph.addConditionalEdges("sqlExecutorNode", edge_async(sqlExecutorRoute), Map.of(
                END, END,
                "clarifierNode", "clarifierNode"));

        // The clarifier never loops back, so a clarification ends this run.
        subGraph.addEdge("clarifierNode", END);


        return subGraph.compile();
    }

}
