/*
 * Classifies the incoming question with the chat model, adding prior chat history when a chat id
 * is present. The model must reply with a JSON object holding followUp, followUpQuestion and
 * result. The first two are stored in state for later prompts. A non-empty result counts as a
 * direct answer: it is written to state, which ends the graph, and it is recorded in chat history.
 */
package com.drarenor.athenai.graph.rag.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.graph.rag.entity.ChatHistory;
import com.drarenor.athenai.graph.rag.service.ChatHistoryService;
import com.drarenor.athenai.graph.rag.utils.PromptUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class QueryIntentNode implements BaseNodeAction{
	
	Logger logger = LoggerFactory.getLogger(QueryIntentNode.class);
	
	@Autowired
    private ChatHistoryService chatHistoryService;
	
	@Autowired
	@Qualifier("openAiChatClient")
	private ChatClient chatClient;
	
	@Value("classpath:prompts/nodes/intent_analyzer.txt")
    private Resource promptSource;
	
	@Override
	public Map<String, Object> doApply(OverAllState state) throws Exception {
		Map<String,Object> params = new HashMap<>();
		String input = state.value("input", String.class).orElse("");
		String chatid = state.value("chatid", String.class).orElse("");
		logger.info("queryIntentNode: 识别用户查询意图 : " + input);
		String hisChats = "";
		// Without a chat id no history is fetched, and the prompt receives an empty history.
		if(StringUtils.hasLength(chatid)) {
			hisChats = chatHistoryService.getHistoryListMd(chatid);
		}
		params.put("hisChats", hisChats);
		params.put("currentQuery", input);
		
		Prompt prompt = PromptUtil.createPrompt(promptSource,params);
		
		String resultStr = chatClient.prompt(prompt).call().content();
		// A reply that is not a JSON object, or that lacks any of the three fields read below,
		// makes org.json throw, and the node fails.
		JSONObject resultJson = new JSONObject(resultStr);
		logger.info(resultJson.toString());
		
		Map<String,Object> map = new HashMap<>();
		map.put("followUp", resultJson.getBoolean("followUp"));
		map.put("followUpQuestion", resultJson.getString("followUpQuestion"));
		String result = resultJson.getString("result");
		// An empty result leaves the key unset, so routing continues to QueryCaseNode.
		if(StringUtils.hasLength(result)) {
			map.put("result", result);
			ChatHistory h = new ChatHistory();
			h.setChatid(chatid);
			h.setQuery(input);
			h.setDbData(result);
			chatHistoryService.add(h);
		}
		return map;
	}

}
