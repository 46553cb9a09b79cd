/*
 * Turns the user question and the matched query plan into executable SQL. It loads metadata for
 * each table named in caseTables. It then fills the generate_sql prompt with that metadata, the
 * sample SQL, the question, any follow-up question and the current time, and sends the prompt to
 * the coder chat client. The raw reply is stored as "sql", which the graph always passes to
 * SqlExecutorNode.
 */
package com.drarenor.athenai.graph.rag.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.graph.rag.service.TableMetaService;
import com.drarenor.athenai.graph.rag.utils.PromptUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class GenerateSqlNode implements BaseNodeAction{
	Logger logger = LoggerFactory.getLogger(GenerateSqlNode.class);
	
	@Autowired
	@Qualifier("coderChatClient")
	ChatClient coderChatClient;
	
	@Value("classpath:prompts/nodes/generate_sql.txt")
    private Resource promptSource;
	
	@Autowired
	private TableMetaService tableMetaService;

	@Override
	public Map<String, Object> doApply(OverAllState state) throws Exception {
		logger.info("GenerateSqlNode: 生成sql");
		String input = state.value("input", String.class).orElse("");
		String followUpQuestion = state.value("followUpQuestion",String.class).orElse("");
		String queryCaseSql = state.value("queryCaseSql",String.class).orElse("");
		String caseTables = state.value("caseTables",String.class).orElse("");
		StringBuffer tableMetas = new StringBuffer();
		// caseTables is "mainTable,joinTables" as written by QueryCaseNode; for "a,b", metadata
		// for a and then for b is appended, each followed by a newline. An empty value splits into
		// one empty name, so one lookup still runs.
		String[] caseTableArr = caseTables.split(",");
		for(String t:caseTableArr) {
			String meta = tableMetaService.getTableMeta(t);
			tableMetas.append(meta).append("\n");
		}
		
		String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		// Map.of rejects null values, which is why every state read above falls back to an empty
		// string.
		Map<String, Object> params = Map.of("currentTime", currentTime,
				"input",input,
				"followUpQuestion",followUpQuestion,
				"queryCaseSql",queryCaseSql,
				"tableMetas",tableMetas.toString());
		Prompt prompt = PromptUtil.createPrompt(promptSource, params);
		String sql = coderChatClient.prompt(prompt).call().content();
		Map<String,Object> map = new HashMap<>();
		map.put("sql", sql);
		return map;
	}

}
