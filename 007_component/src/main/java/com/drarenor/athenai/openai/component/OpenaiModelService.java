/*
 * Supplies the OpenAI chat, embedding and image models, base URL and API key through the
 * AbstractAiModelService contract, each getter returning a Spring-injected bean or property
 * unchanged.
 */
package com.drarenor.athenai.openai.component;

import com.drarenor.athenai.component.impl.AbstractAiModelService;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.image.ImageModel;
import org.springframework.ai.model.openai.autoconfigure.OpenAiChatProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class OpenaiModelService extends AbstractAiModelService {
    /**
     * Injection is optional, so this field stays null when no such properties bean exists.
     */
    @Autowired(required = false)
    OpenAiChatProperties openAiParentProperties;

    /**
     * The placeholder has no default, so startup fails if the property is unset.
     */
    @Value("${spring.ai.openai.api-key}")
    String openaiKey;

    /**
     * The qualifier picks the OpenAI bean when several ChatModel beans exist.
     */
    @Autowired
    @Qualifier("openAiChatModel")
    ChatModel chatModel;

    @Autowired
    @Qualifier("openAiEmbeddingModel")
    private EmbeddingModel embeddingModel;

    @Autowired
    @Qualifier("openAiImageModel")
    ImageModel imageModel;

    @Override
    public String getBaseUrl() {
        return openAiParentProperties.getBaseUrl();
    }

    @Override
    public String getApiKey() {
        return openaiKey;
    }

    @Override
    public String name() {
        return "openai";
    }

    @Override
    public ChatModel chatModel() {
        return chatModel;
    }

    @Override
    public EmbeddingModel embeddingModel() {
        return embeddingModel;
    }

    @Override
    public ImageModel imageModel() {
        return imageModel;
    }
}
