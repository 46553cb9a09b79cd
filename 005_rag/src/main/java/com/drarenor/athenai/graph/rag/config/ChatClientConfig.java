/*
 * Defines the chat models and clients used by the services. There is a primary client on the
 * DashScope model, a client on the OpenAI-starter model, and a coder model built by hand against
 * the configured OpenAI-compatible endpoint, which has its own SQL-writing client. Each client
 * sets top-p 0.7 as a default option, and callers pick one by bean name through @Qualifier.
 */
package com.drarenor.athenai.graph.rag.config;

import com.alibaba.cloud.ai.dashscope.chat.DashScopeChatOptions;

import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.model.ApiKey;
import org.springframework.ai.model.SimpleApiKey;
import org.springframework.ai.openai.OpenAiChatModel;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class ChatClientConfig {
    // 默认 prompt
    private static final String DEFAULT_PROMPT = "你是一个博学的智能聊天助手，请根据用户提问回答！";
    @Value("${spring.ai.openai.api-key}")
    private String openAiApiKey;

    @Value("${spring.ai.openai.base-url}")
    private String openAiBaseUrl;

    public static final String CODER_MODEL = "qwen3-coder-plus";

    @Bean
    @Primary
    public ChatClient chatClient(@Qualifier("dashscopeChatModel") ChatModel chatModel) {
        return ChatClient.builder(chatModel)
                .defaultOptions(DashScopeChatOptions.builder()
                        .withTopP(0.7).build())
                .build();
    }

    @Bean("openAiChatClient")
    public ChatClient openAiChatClient(@Qualifier("openAiChatModel") ChatModel chatModel) {
        // Prints the model name from the injected model's default options once, when the bean is
        // created.
        System.out.println("openAiChatClient config: " + chatModel.getDefaultOptions().getModel());
        return ChatClient.builder(chatModel)
                .defaultOptions(DashScopeChatOptions.builder()
                        .withTopP(0.7).build())
                .build();
    }

    /**
     * Reuses the spring.ai.openai key and base URL but fixes the default model to CODER_MODEL.
     * Requests through this model name it unless a call overrides it.
     */
    @Bean("coderChatModel")
    public ChatModel qwenCoderPlusChatModel() {
        // 构建 OpenAiChatOptions，指定 model
        OpenAiChatOptions options = OpenAiChatOptions.builder()
                .model(CODER_MODEL)    // 指定模型名
                .build();

        ApiKey apiKey = new SimpleApiKey(openAiApiKey);
        // 构建 OpenAiApi 客户端
        OpenAiApi client = OpenAiApi.builder()
                .baseUrl(openAiBaseUrl)
                .apiKey(apiKey)
                .build();

        // 构建 OpenAiChatModel，并设置 options
        return OpenAiChatModel.builder()
                .openAiApi(client)
                .defaultOptions(options)  // 使用 options 指定模型
                .build();
    }
    /**
     * The default system message frames every call as generating SELECT statements for SQL Server
     * from a question and a supplied database structure.
     */
    @Bean("coderChatClient")
    public ChatClient coderChatClient(@Qualifier("coderChatModel")
                                           ChatModel chatModel) {
        return ChatClient.builder(chatModel)
                .defaultOptions(DashScopeChatOptions.builder()
                        .withTopP(0.7).build())
                .defaultSystem("你是一名ERP领域专业的 SQL Server 开发专家，任务是根据用户自然语言问题和提供的数据库结构，生成**安全、高效、精确的 SELECT 查询语句**。")
                .build();
    }

}
