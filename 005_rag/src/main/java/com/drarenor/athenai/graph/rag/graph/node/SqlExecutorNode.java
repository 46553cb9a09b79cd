/*
 * Runs the generated SQL, renders the rows as a markdown table, and records the question, SQL and
 * output in chat history. An empty result or an SQLException sets errorCode, so the graph routes
 * to the clarifier. Otherwise the markdown table becomes the final result.
 */
package com.drarenor.athenai.graph.rag.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.graph.rag.entity.ChatHistory;
import com.drarenor.athenai.graph.rag.service.ChatHistoryService;
import com.drarenor.athenai.graph.rag.service.E10DbService;
import com.drarenor.athenai.graph.rag.utils.TablePrinter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlExecutorNode implements BaseNodeAction{
	Logger logger = LoggerFactory.getLogger(SqlExecutorNode.class);

	@Autowired
	private E10DbService e10DbService;
	
	@Autowired
    private ChatHistoryService chatHistoryService;
	
	@Override
	public Map<String, Object> doApply(OverAllState state) {
		String sql = state.value("sql", String.class).orElse("");
		String chatid = state.value("chatid", String.class).orElse("");
		String input = state.value("input", String.class).orElse("");
		Map<String,Object> map = new HashMap<>();
		String dataMd = "";
		List<Map<String, Object>> data = new ArrayList<>();
		try {
			data = e10DbService.queryEx(sql);
			dataMd = TablePrinter.printMarkdownTable(data);
			ChatHistory h = new ChatHistory();
			h.setChatid(chatid);
			h.setQuery(input);
			h.setGeneratedSql(sql);
			h.setDbData(dataMd);
			// With zero rows, history is still recorded, but it stores the fixed text meaning "no
			// data found" in place of the table.
			if (data == null || data.size() == 0) {
				map.put("errorCode", "noData");
				map.put("errorMsg", "查无数据");
				h.setDbData("查无数据");
			}
			chatHistoryService.add(h);
		} catch (SQLException e) {
			logger.error("error msg: " + e.getMessage());
			map.put("errorCode", "errorSql");
			map.put("errorMsg", "错误的sql：" + e.getMessage());
		}
		logger.info("result: " + data.size());
		// Set on every path; when errorCode is set, the clarifier overwrites it.
		map.put("result", dataMd);
		return map;
	}

}
