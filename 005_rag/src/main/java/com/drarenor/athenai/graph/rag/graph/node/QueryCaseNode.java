/*
 * Finds a stored query plan for the question. It lists the module's entities that pass
 * queryCaseDao.exsitEntity and asks the chat model to restate the request in terms of them. That
 * reply is then used as the query for a vector search over documents tagged as query plans. The
 * best hit supplies sample SQL and its table list for GenerateSqlNode; no hit sets errorCode
 * "noCase" so the graph routes to the clarifier.
 */
package com.drarenor.athenai.graph.rag.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.graph.rag.dao.QueryCaseDao;
import com.drarenor.athenai.graph.rag.entity.ModuleEntity;
import com.drarenor.athenai.graph.rag.service.ModuleService;
import com.drarenor.athenai.graph.rag.utils.PromptUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class QueryCaseNode implements BaseNodeAction{
	Logger logger = LoggerFactory.getLogger(QueryCaseNode.class);
	
	@Autowired
	@Qualifier("openAiChatClient")
	private ChatClient chatClient;
	
	@Value("classpath:prompts/nodes/query_case.txt")
    private Resource promptSource;
	
	@Autowired
	ModuleService moduleService;
	
	@Autowired
	@Qualifier("sqlExamplePgVectorStore")
	PgVectorStore pgVectorStore;
	
	@Autowired
	QueryCaseDao queryCaseDao;
	

	@Override
	public Map<String, Object> doApply(OverAllState state) throws Exception {
		logger.info("QueryCaseNode");
		String input = state.value("input", String.class).orElse("");
		String followUpQuestion = state.value("followUpQuestion",String.class).orElse("");
		String moduleCode = state.value("moduleCode", String.class).orElse("");
		
		List<ModuleEntity> entities = moduleService.getModuleByCode(moduleCode).getModuleEntitys();
		// Each entity becomes one brace item; for example name Order, code ord and term o give
		// {entity_name:Order,entity_code:ord,term:'o'}. Items are joined with commas, and no
		// matching entities yields an empty string.
		String tables = entities.stream()
		.filter(r->queryCaseDao.exsitEntity(r.getEntityCode()))
		.map(r->"{entity_name:" + r.getEntityName() + ",entity_code:" + r.getEntityCode() +",term:'" + r.getTerm() +"'}")
		.collect(Collectors.joining(",")); 
		logger.info("模块" + moduleCode + "下有查询方案的实体: " + tables);
		
		String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		Map<String, Object> params = Map.of("currentTime", currentTime,
				"input",input,
				"followUpQuestion",followUpQuestion,
				"tables",tables);
		Prompt prompt = PromptUtil.createPrompt(promptSource, params);
		String resultStr = chatClient.prompt(prompt).call().content();
		
		// Returns only the single closest document whose similarity is at least 0.7 and whose
		// sourceFrom is 'query_plan'; a weaker match counts as no plan.
		List<Document> exampleDocs = pgVectorStore.similaritySearch(SearchRequest.builder()
				.query(resultStr).topK(1)
				.similarityThreshold(0.7)
				.filterExpression("sourceFrom == 'query_plan'")
				.build());
		
		Map<String,Object> map = new HashMap<>();
		if(exampleDocs.size() > 0) {
			Document doc = exampleDocs.get(0);
			logger.info("知识库方案：" + doc.getText());
			// A matching document must carry example, mainTable and tables metadata, or a missing
			// key throws here. For main table orders and tables customers, caseTables becomes
			// "orders,customers", which GenerateSqlNode splits.
			String queryCaseSql = doc.getMetadata().get("example").toString();
			String mainTable = doc.getMetadata().get("mainTable").toString();
			String joinTables  = doc.getMetadata().get("tables").toString();
			String caseTables = mainTable + "," + joinTables;
			map.put("queryCaseSql", queryCaseSql);
			map.put("caseTables", caseTables);
		}else {
			map.put("errorCode", "noCase");
			map.put("errorMsg", "没有查询方案");
		}
		return map;
	}
}
