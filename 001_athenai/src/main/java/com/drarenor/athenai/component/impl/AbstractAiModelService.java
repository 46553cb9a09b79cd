package com.drarenor.athenai.component.impl;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.image.ImageModel;

/**
 * One model platform (dashscope, openai, azure, deepseek...): its connection and its models.
 * AiChatService and AiEmbeddingService pick the platform whose name() the settings give.
 */
public abstract class AbstractAiModelService {

    public abstract String getBaseUrl();

    public abstract String getApiKey();

    public abstract String name();

    public abstract ChatModel chatModel();

    public abstract EmbeddingModel embeddingModel();

    public abstract ImageModel imageModel();

    /**
     * The platform whose name() the setting gives, else the one primaryModel gives.
     */
    public static AbstractAiModelService choose(List<AbstractAiModelService> services, String setting, String primaryModel) {
        // A null or empty setting falls back to primaryModel. The name match ignores case, and the
        // first match wins. If both are empty, nothing matches and the error reads "named null".
        String name = StringUtils.defaultIfEmpty(setting, primaryModel);
        return services.stream().filter(s -> s.name().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no model platform named " + name));
    }
}
