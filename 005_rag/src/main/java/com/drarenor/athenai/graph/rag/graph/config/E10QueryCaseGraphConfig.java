/*
 * Builds and registers the query-by-case state graph: intent analysis, matching a stored query
 * plan, SQL generation and execution, with a clarifier as the fallback. Each node lambda fetches
 * its Spring bean when it runs and delegates to it, and nodes pass data to one another only
 * through shared state keys. Routing reads two keys. A non-empty "result" after intent analysis
 * ends the run early. A non-empty "errorCode" after case lookup or SQL execution sends the run to
 * the clarifier. A PlantUML rendering of the graph is logged once, when the bean is created.
 */
package com.drarenor.athenai.graph.rag.graph.config;

import com.alibaba.cloud.ai.graph.GraphRepresentation;
import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.KeyStrategyFactory;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.action.AsyncEdgeAction;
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
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
public class E10QueryCaseGraphConfig {

	private static final Logger logger = LoggerFactory.getLogger(E10QueryCaseGraphConfig.class);

	@Bean("queryCaseGraph")
	public StateGraph queryCaseGraph() throws GraphStateException {
		// Nodes and edges are added to this instance; its per-key update strategies are fixed in
		// getStateGraph.
		StateGraph subGraph = getStateGraph();
		// The bean is looked up inside the lambda, so it is resolved each time the node runs
		// rather than while the graph is being built.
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

		// QueryIntentNode writes "result" only when the model has already answered the question;
		// in that case the run stops here, otherwise it continues to case lookup.
		EdgeAction intentRoute = state -> {
			String result = state.value("result", String.class).orElse("");
			if (StringUtils.hasLength(result)) {
				return StateGraph.END;
			}
			return "queryCaseNode";
		};

		// QueryCaseNode sets errorCode "noCase" when no stored plan matches, which sends the run
		// to the clarifier instead of SQL generation.
		EdgeAction caseQueryRoute = state -> {
			String errorCode = state.value("errorCode", String.class).orElse("");
			if (StringUtils.hasLength(errorCode)) {
				return "clarifierNode";
			}
			return "generateSqlNode";
		};

		// SqlExecutorNode sets errorCode "errorSql" or "noData"; either one hands over to the
		// clarifier, whose answer replaces the result.
		EdgeAction sqlExecutorRoute = state -> {
			String errorCode = state.value("errorCode", String.class).orElse("");
			if (StringUtils.hasLength(errorCode)) {
				return "clarifierNode";
			}
			return StateGraph.END;
		};

		subGraph.addEdge(StateGraph.START, "queryIntentNode");
		// Each key in the map must equal a label the route lambda can return; its value is the
		// node that label leads to.
		subGraph.addConditionalEdges("queryIntentNode", AsyncEdgeAction.edge_async(intentRoute),
				Map.of(StateGraph.END, StateGraph.END, "queryCaseNode", "queryCaseNode"));
		subGraph.addConditionalEdges("queryCaseNode", AsyncEdgeAction.edge_async(caseQueryRoute),
				Map.of("generateSqlNode", "generateSqlNode", "clarifierNode", "clarifierNode"));
		// Unconditional edge: generated SQL is always executed.
		subGraph.addEdge("generateSqlNode", "sqlExecutorNode");
		subGraph.addConditionalEdges("sqlExecutorNode", AsyncEdgeAction.edge_async(sqlExecutorRoute),
				Map.of(StateGraph.END, StateGraph.END, "clarifierNode", "clarifierNode"));
		subGraph.addEdge("clarifierNode", StateGraph.END);
		// Rendered at bean creation only so the graph's shape can be seen in the log; it does not
		// change the graph that is returned.
		GraphRepresentation graphRepresentation = subGraph.getGraph(GraphRepresentation.Type.PLANTUML,
				"queryCase workflow graph");
		logger.info("\n\n");
		logger.info(graphRepresentation.content());
		logger.info("\n\n");
		return subGraph;
	}

	private StateGraph getStateGraph() {
		// Every listed key uses ReplaceStrategy, so a node's update overwrites the earlier value
		// instead of merging with it. For example, the clarifier's "result" replaces the one
		// written by SqlExecutorNode.
		KeyStrategyFactory keyStrategyFactory = () -> {
			HashMap<String, KeyStrategy> keyStrategyHashMap = new HashMap<>();
			keyStrategyHashMap.put("input", new ReplaceStrategy());
			keyStrategyHashMap.put("chatid", new ReplaceStrategy());
			keyStrategyHashMap.put("moduleCode", new ReplaceStrategy());
			keyStrategyHashMap.put("queryCaseSql", new ReplaceStrategy());
			keyStrategyHashMap.put("caseTables", new ReplaceStrategy());
			keyStrategyHashMap.put("tables", new ReplaceStrategy());
			keyStrategyHashMap.put("followUp", new ReplaceStrategy());
			keyStrategyHashMap.put("followUpQuestion", new ReplaceStrategy());
			keyStrategyHashMap.put("resultData", new ReplaceStrategy());
			keyStrategyHashMap.put("mainEntity", new ReplaceStrategy());
			keyStrategyHashMap.put("needComfireEntity", new ReplaceStrategy());
			keyStrategyHashMap.put("sql", new ReplaceStrategy());
			keyStrategyHashMap.put("result", new ReplaceStrategy());
			keyStrategyHashMap.put("errorCode", new ReplaceStrategy());
			keyStrategyHashMap.put("errorMsg", new ReplaceStrategy());
			return keyStrategyHashMap;
		};
		return new StateGraph("queryByCase", keyStrategyFactory);
	}

}
