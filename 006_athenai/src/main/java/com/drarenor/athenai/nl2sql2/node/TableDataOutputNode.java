/*
 * Turns an executed SQL result into a reader-friendly answer. It takes the SqlResultDo stored
 * under STATE_SQL_RESULT, fills a prompt with its schema text, SQL and raw data, sends it to a
 * chat model and returns the model's text under RESULT. When the state carries a conversation id,
 * the call also goes through a chat-memory advisor bound to that id.
 */
package com.drarenor.athenai.nl2sql2.node;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SQL_RESULT;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.athenai.advisor.HalfMessageChatMemoryAdvisor;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.nl2sql.dto.SqlResultDo;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 表格数据输出节点
 */
@Component
@Slf4j
public class TableDataOutputNode implements NodeAction {

    @Autowired
    AiChatService chatService;
    @Autowired
    ChatMemory chatMemory;

    /**
     * Asks the model to reshape the data for people: show only data, keep to about 15 columns, and
     * give status names rather than raw values. The three placeholders are filled from the
     * SqlResultDo in apply.
     */
    public static final PromptTemplate PROMPT_TEMPLATE = new PromptTemplate("""
            根据数据库schema和sql信息重新对数据进行调整,使得对人展示更加友好
            要求
            1.仅展示数据不要添加额外说明
            2.展示数据尽量控制在15列以内
            3.状态字段显示它的名称而不是值

            【数据库schema】
            {schema_info}

            【sql】
            {sql}

            【数据】
            {data}

            """);

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        String chatId = state.value(ChatMemory.CONVERSATION_ID, "");
        SqlResultDo dto = state.value(STATE_SQL_RESULT, SqlResultDo.class).get();
        Assert.notNull(dto, "未获得正确的执行结果");
        // Map.of throws NullPointerException on a null value, so a result missing its schema text,
        // SQL or data fails here before any model call.
        String output = PROMPT_TEMPLATE.render(
                Map.of(
                        "schema_info", dto.getSchemas(),
                        "sql", dto.getSql(),
                        "data", dto.getData()
                )
        );

        ChatClient.Builder builder = chatService.getChatClientBuilder();
        ChatClient chatClient = builder.build();
        ChatClient.ChatClientRequestSpec spec = chatClient.prompt(output);

        // 如果有chatId，添加HalfMessageChatMemoryAdvisor
        if (StringUtils.isNotEmpty(chatId)) {
            // The memory advisor is added only for a non-empty conversation id, and that id is
            // also passed to the advisors as the CONVERSATION_ID parameter. With an empty id the
            // call runs with no memory advisor.
            spec.advisors(
                    HalfMessageChatMemoryAdvisor.builder(chatMemory)
                            .logBefore(false)
                            .userHis(false)
                            .build())
                .advisors(a -> a.param(ChatMemory.CONVERSATION_ID, chatId));
        }

        // call() runs the request synchronously and content() returns the model's text. Map.of
        // would throw if that text were null.
        String content = spec.call().content();
        return Map.of(RESULT, content);
    }
}
