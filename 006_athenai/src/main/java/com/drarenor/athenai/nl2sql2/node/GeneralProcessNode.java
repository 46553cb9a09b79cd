/*
 * Graph node that answers the query through a tool-equipped chat call and stores the reply in
 * state under RESULT. It reads the agent, conversation id and query from shared state. It then
 * builds a client with the ERP system prompt and a logging advisor. Either conversation memory or
 * the raw query is attached, along with time and SQL tools and a question-answer advisor over the
 * agent's vector store.
 */
package com.drarenor.athenai.nl2sql2.node;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.athenai.advisor.HalfMessageChatMemoryAdvisor;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.nl2sql.component.SqlMcpComponent;
import com.drarenor.athenai.nl2sql.service.Nl2SqlService;
import com.drarenor.athenai.tool.TimeTool;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.client.advisor.vectorstore.QuestionAnswerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GeneralProcessNode implements NodeAction {

    /**
     * The prompt tells the model to fetch business data through tools, to split complex tasks into
     * several queries and to show multi-row results as Markdown tables.
     */
    String systemPrompt = """
                # 你是一个专业ERP助手：精通ERP系统，精准理解用户业务意图并自动完成任务.
                ## 核心能力
                   - 通过工具查询业务数据并分析,复杂任务可以拆分为多个查询并汇总分析
                ## 展示规范
                   - 多条结果：使用Markdown表格形式展示
            """;

    @Autowired
    AiChatService chatService;
    @Autowired
    ChatMemory chatMemory;

    @Autowired
    @Lazy
    private Nl2SqlService nl2SqlService;

    @Autowired
    AiEmbeddingService embeddingService;

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        System.out.println("GeneralProcessNode.......................................");
        // Empty-string defaults keep these values non-null; the agent selects both the tool
        // context value and the vector store.
        var agent = state.value(STATE_AGENT,"");
        var chatId = state.value(ChatMemory.CONVERSATION_ID,"");
        var query = state.value(STATE_QUERY,"");


        ChatClient.Builder builder = chatService.getChatClientBuilder();
        builder.defaultSystem(systemPrompt)
                .defaultAdvisors(new SimpleLoggerAdvisor());//打印信息

        ChatClient chatClient = builder.build();
        ChatClient.ChatClientRequestSpec spec = chatClient.prompt();
        // With a conversation id, no user message is set here, so the prompt content comes from
        // the memory advisor keyed by that id; without one, the query becomes the user message.
        if(StringUtils.isNotEmpty(chatId)) {
            spec.advisors(
                    HalfMessageChatMemoryAdvisor.builder(chatMemory).logBefore(false).build()
            ).advisors(a -> a.param(ChatMemory.CONVERSATION_ID, chatId));
        } else {

            spec.user(query);
        }
        // Tools receive the agent through the tool context under the key "agent".
        spec.tools(new TimeTool())
            .tools(new SqlMcpComponent(nl2SqlService))
            .toolContext(Map.of("agent",agent));

        spec.advisors(
                new QuestionAnswerAdvisor(embeddingService.vectorStore(agent))
        );


        // This is a blocking call that waits for the model, including any tool round trips, before
        // it returns the text.
        var response = spec.call().content();

        // Map.of rejects null values, so this step relies on the call returning non-null content.
        return Map.of(RESULT, response);
    }
}
