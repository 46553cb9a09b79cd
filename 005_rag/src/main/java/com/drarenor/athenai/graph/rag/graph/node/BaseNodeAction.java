/*
 * Gives every node a timing wrapper: an implementation puts its logic in doApply, and the default
 * apply measures the call and logs the elapsed time under the concrete class name.
 */
package com.drarenor.athenai.graph.rag.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义的基础NodeAction接口，增加了节点耗时统计
 */
public interface BaseNodeAction extends NodeAction {
	Logger logger = LoggerFactory.getLogger(BaseNodeAction.class);

	Map<String, Object> doApply(OverAllState state) throws Exception;

	@Override
	default Map<String, Object> apply(OverAllState state) throws Exception {
		// The finally block logs even when doApply throws. Integer division truncates, so
		// 1,999,999 ns is reported as 1 ms.
		long start = System.nanoTime();
		try {
			return doApply(state);
		} finally {
			long end = System.nanoTime();
			long durationMs = (end - start) / 1_000_000L;

			// 构造日志
			logger.info("[Node Timing] {}.apply executed in {} ms", this.getClass().getSimpleName(), durationMs);
		}
	}
}
