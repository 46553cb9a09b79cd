/*
 * Exposes the DashScope chat, embedding and image models, and their connection settings, through
 * the AbstractAiModelService contract. Each accessor returns a Spring-injected bean or property as
 * is, so nothing changes after injection.
 */
package com.drarenor.athenai.dashscope.component;

import com.alibaba.cloud.ai.autoconfigure.dashscope.ConditionalOnDashScopeEnabled;
import com.alibaba.cloud.ai.autoconfigure.dashscope.DashScopeChatProperties;
import com.drarenor.athenai.component.impl.AbstractAiModelService;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.image.ImageModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when the DashScope enabling condition holds, so other code must not assume
 * it is always present.
 */
@Service
@ConditionalOnDashScopeEnabled
public class DashscopeModelService extends AbstractAiModelService {

    @Autowired
    DashScopeChatProperties dashScopeChatProperties;

    @Value("${spring.ai.dashscope.api-key}")
    String dashscopeKey;

    @Autowired
    @Qualifier("dashscopeChatModel")
    ChatModel chatModel;

    @Autowired
    @Qualifier("dashscopeEmbeddingModel")
    private EmbeddingModel embeddingModel;

    @Autowired
    @Qualifier("dashScopeImageModel")
    ImageModel imageModel;


    @Override
    public String getBaseUrl() {
        // A single base URL taken from the chat properties is the one reported for all three
        // models.
        return dashScopeChatProperties.getBaseUrl();
    }

    @Override
    public String getApiKey() {
        return dashscopeKey;
    }

    @Override
    public String name() {
        return "dashscope";
    }

    @Override
    public ChatModel chatModel() {
        return this.chatModel;
    }

    @Override
    public EmbeddingModel embeddingModel()
    {
        return this.embeddingModel;
    }

    @Override
    public ImageModel imageModel() {
        return this.imageModel;
    }
}
