/*
 * Exposes DeepSeek as a model provider through the shared base class, handing out the injected
 * DeepSeek chat model under the name "deepseek", passing through the configured base URL and API
 * key, and returning no embedding or image model.
 */
package com.drarenor.athenai.deepseek.component;

import com.drarenor.athenai.component.impl.AbstractAiModelService;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.image.ImageModel;
import org.springframework.ai.model.deepseek.autoconfigure.DeepSeekChatAutoConfiguration;
import org.springframework.ai.model.deepseek.autoconfigure.DeepSeekChatProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 模型服务：DeepSeekModelService
 *
 */
@Service
public class DeepSeekModelService extends AbstractAiModelService {

    DeepSeekChatAutoConfiguration autoConfiguration;

    @Autowired
    DeepSeekChatProperties chatProperties;

    /**
     * The qualifier selects the bean named deepSeekChatModel, so this field gets the DeepSeek
     * model even when other ChatModel beans exist.
     */
    @Autowired
    @Qualifier("deepSeekChatModel")
    ChatModel chatModel;

    /**
     * Reads the bound chat properties on each call rather than caching the value.
     */
    public String getBaseUrl() {
        return chatProperties.getBaseUrl();
    }

    public String getApiKey() {
        return chatProperties.getApiKey();
    }

    /**
     * 模型名称
     * */
    @Override
    public String name() {
        return "deepseek";
    }

    /**
     * 获取聊天模型接口
     */
    @Override
    public ChatModel chatModel() {
        return chatModel;
    }

    /**
     * 获取嵌入模型接口
     */
    @Override
    public EmbeddingModel embeddingModel() {
        // Null means this provider has no embedding model, so callers must check before use.
        return null;
    }

    /**
     * 获取图片模型接口
     */
    @Override
    public ImageModel imageModel() {
        // Likewise null, meaning no image model is offered.
        return null;
    }
}
