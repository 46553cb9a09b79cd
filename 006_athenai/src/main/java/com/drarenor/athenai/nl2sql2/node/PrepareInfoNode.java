/*
 * Graph node that asks the chat model to restate the user's request as a short intent phrase,
 * guided by few-shot examples in the system prompt. It requires a non-empty agent and query in
 * state. When a conversation id is present, chat memory is added so earlier turns can inform the
 * answer. The model's reply is only printed. The state update copies the original query into
 * STATE_QUERY1, which ScenarioMatchNode then requires.
 */
package com.drarenor.athenai.nl2sql2.node;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY1;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.athenai.advisor.HalfMessageChatMemoryAdvisor;
import com.drarenor.athenai.component.AiChatService;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.prompt.ChatOptions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 通过用户的提问获取意图
 */
@Slf4j
@Component
public class PrepareInfoNode  implements NodeAction {

    /**
     * 系统提示词
     */
    String systemPrompt = """
            请根据上下文信息分析出用户的意图,直接输出结果
            举例:
            输入1:帮我查看系统中未审核的工单
            输出1:查看未审核工单
            输入2:你好,你能帮我查询最近指定完工的制令工单吗?
            输出2:查看一周内指定完工的制令工单
            """;

    @Autowired
    AiChatService chatService;

    @Autowired
    ChatMemory chatMemory;

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {

        var agent = state.value(STATE_AGENT,"");
        var chatId = state.value(ChatMemory.CONVERSATION_ID,"");
        var query = state.value(STATE_QUERY,"");
        // Assert.hasLength throws IllegalArgumentException for a null or empty value, which stops
        // the graph before any model call.
        Assert.hasLength(agent, "agent is null");
        Assert.hasLength(query, "query is null");

        ChatClient.Builder builder = chatService.getChatClientBuilder();
        // A low temperature of 0.2 keeps the intent phrasing close to deterministic across
        // repeated calls.
        ChatClient chatClient = builder
                .defaultOptions(ChatOptions.builder().temperature(0.2).build())
                .defaultSystem(systemPrompt)
                .build();

        // Unlike GeneralProcessNode, the query is always sent as the user text, even when memory
        // is attached below.
        ChatClient.ChatClientRequestSpec spec = chatClient.prompt(query);

        if(StringUtils.isNotEmpty(chatId)) {
            spec.advisors(
                    HalfMessageChatMemoryAdvisor.builder(chatMemory).logAfter(false).build()
            ).advisors(a -> a.param(ChatMemory.CONVERSATION_ID, chatId));
        }

        var response = spec.call().content();

        System.out.println("意图=="+response);

        // STATE_QUERY1 receives the unchanged query, not the model's response.
        return Map.of(STATE_QUERY1,query);
    }
}
