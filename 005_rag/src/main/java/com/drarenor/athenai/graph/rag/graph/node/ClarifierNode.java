/*
 * Produces the fallback answer when case lookup or SQL execution fails. It reads errorCode from
 * state and picks one of two prompts. It fills that prompt with the question, the current time,
 * the "tables" entity list and the markdown chat history, then asks the chat model for
 * suggestions. The reply, prefixed with a fixed question line, is written to "result", and the
 * graph ends after this node.
 */
package com.drarenor.athenai.graph.rag.graph.node;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.graph.rag.service.ChatHistoryService;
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
public class ClarifierNode implements BaseNodeAction{
	private static final Logger logger = LoggerFactory.getLogger(ClarifierNode.class);

	@Autowired
	@Qualifier("openAiChatClient")
	private ChatClient chatClient;
	
	@Autowired
    private ChatHistoryService chatHistoryService;
	
	@Value("classpath:prompts/nodes/carifier_possiable_entity.txt")
    private Resource possibleEntityPrompt;
	
	@Value("classpath:prompts/nodes/carifier_possiable_question.txt")
    private Resource possibleQuestionPrompt;
	
	

	@Override
	public Map<String, Object> doApply(OverAllState state) throws Exception {
		String errorCode = state.value("errorCode",String.class).orElse("");
		String errorMsg = state.value("errorMsg",String.class).orElse("");
		logger.info("clarifierNode: 澄清节点 : " + errorCode + " : " + errorMsg);
		Map<String,Object> map = new HashMap<>();
		String result = "";
		// "noCase" (no stored plan) asks for likely entities; "errorSql" and "noData" ask for
		// likely rephrasings of the question. Any other code, including an empty one, leaves
		// result as an empty string.
		if("noCase".equals(errorCode)) {
			result = getPossibleEntity(state);
		}else if("errorSql".equals(errorCode)||"noData".equals(errorCode)) {
			result = getPossibleQuestion(state);
		}
		map.put("result", result);
		return map;
	}

	private String getPossibleEntity(OverAllState state) {
		// Wall-clock time in the Asia/Shanghai zone, formatted to whole seconds, passed to the
		// prompt as the current time.
		String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String input = state.value("input", String.class).orElse("");
		String chatid = state.value("chatid", String.class).orElse("");
		String entityList = state.value("tables", String.class).orElse("");
		// History is fetched with whatever chatid is in state, with no check for an empty value.
		String chatHistory = chatHistoryService.getHistoryListMd(chatid);
		
		Map<String,Object> params = new HashMap<>();
		params.put("currentTime", currentTime);
		params.put("input", input);
		params.put("entityList", entityList);
		params.put("chatHistory", chatHistory);
		
		Prompt prompt = PromptUtil.createPrompt(possibleEntityPrompt, params);
		String resultStr = chatClient.prompt(prompt).call().content();
		// The fixed prefix means "Did you mean:" and ends with a line break, so the model's output
		// starts on its own line.
		return "您是否想问的是：\n" + resultStr; 
		
	}
	
	/**
	 * Takes the same inputs as getPossibleEntity; only the prompt resource differs.
	 */
	private String getPossibleQuestion(OverAllState state) {
		String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai"))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String input = state.value("input", String.class).orElse("");
		String chatid = state.value("chatid", String.class).orElse("");
		String entityList = state.value("tables", String.class).orElse("");
		String chatHistory = chatHistoryService.getHistoryListMd(chatid);
		
		Map<String,Object> params = new HashMap<>();
		params.put("currentTime", currentTime);
		params.put("input", input);
		params.put("entityList", entityList);
		params.put("chatHistory", chatHistory);
		
		Prompt prompt = PromptUtil.createPrompt(possibleQuestionPrompt, params);
		String resultStr = chatClient.prompt(prompt).call().content();
		return "您是否想问的是：\n" + resultStr; 
		
	}

}
