/*
 * Exposes the Azure OpenAI connection settings and the Spring-injected Azure OpenAI chat,
 * embedding and image models through the AbstractAiModelService contract, under the name "azure".
 */
package com.drarenor.athenai.azure.component;

import com.drarenor.athenai.component.impl.AbstractAiModelService;

import org.springframework.ai.chat.model.ChatModel;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.image.ImageModel;
import org.springframework.ai.model.azure.openai.autoconfigure.AzureOpenAiConnectionProperties;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AzureAiModelService extends AbstractAiModelService {
    @Autowired
    AzureOpenAiConnectionProperties connectionProperties;
    @Autowired
    @Qualifier("azureOpenAiChatModel")
    ChatModel chatModel;
    @Autowired
    @Qualifier("azureOpenAiEmbeddingModel")
    private EmbeddingModel embeddingModel;
    @Autowired
    @Qualifier("azureOpenAiImageModel")
    ImageModel imageModel;

    @Override
    public String getBaseUrl() {
        // Reads the bound connection properties on each call rather than caching them.
        return connectionProperties.getEndpoint();
    }

    @Override
    public String getApiKey() {
        return connectionProperties.getApiKey();
    }

    @Override
    public String name() {
        // Fixed literal that does not come from configuration.
        return "azure";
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
        // Returns the injected instance as is, with no wrapping.
        return imageModel;
    }
}
