/*
 * Builds Spring AI ChatClients on the chat model of the chosen platform, adding a
 * SimpleLoggerAdvisor when prompt logging is enabled. Calls without a request share one lazily
 * built client. Each AiRequest gets a fresh client carrying its rendered system text, its
 * converted options and, if asked, a memory advisor over the shared ChatMemory bean. simpleCall
 * and callStreamContent both go through the shared client.
 */
package com.drarenor.athenai.component;

import com.drarenor.athenai.component.impl.AbstractAiModelService;
import com.drarenor.athenai.domain.AiRequest;
import com.drarenor.athenai.prop.AiComponentProperties;
import com.drarenor.athenai.utils.AiBeanConverter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.client.advisor.SimpleLoggerAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * Chat through the model platform named by ai.component.model-platform.chat, else primary-model.
 */
@Service
public class AiChatService {

    @Autowired
    List<AbstractAiModelService> modelServices;

    @Autowired
    AiComponentProperties properties;

    @Autowired
    ChatMemory chatMemory;

    /**
     * Volatile so that a client assigned on one thread is seen by others; once set, it is reused
     * for the life of the service.
     */
    private volatile ChatClient defaultChatClient;

    public AbstractAiModelService modelService() {
        // Looked up on every call, not cached. An empty chat setting falls back to the primary
        // model name, and a name no platform has makes choose throw IllegalStateException.
        return AbstractAiModelService.choose(modelServices, properties.getModelPlatform().getChat(),
                properties.getModelPlatform().getPrimaryModel());
    }

    public ChatClient.Builder getChatClientBuilder() {
        // A new builder on each call, so defaults a caller adds to one client never reach the
        // shared one.
        ChatClient.Builder builder = ChatClient.builder(modelService().chatModel());
        if (properties.isLogPromptEnable()) {
            builder.defaultAdvisors(new SimpleLoggerAdvisor());
        }
        return builder;
    }

    /**
     * The shared plain client when request is null, else a client made for the request.
     */
    public ChatClient getOrCreateChatClient(AiRequest request) {
        if (request != null) {
            return createChatClient(request);
        }
        if (defaultChatClient == null) {
            defaultChatClient = getChatClientBuilder().build();
        }
        return defaultChatClient;
    }

    public ChatClient createChatClient(AiRequest request) {
        ChatClient.Builder builder = getChatClientBuilder();
        // The system text is rendered with the request's params first. A null or empty system adds
        // no default system message.
        if (StringUtils.isNotEmpty(request.getSystem())) {
            builder.defaultSystem(AiBeanConverter.renderText(request.getSystem(), request.getParams()));
        }
        if (request.getChatOptions() != null) {
            builder.defaultOptions(AiBeanConverter.convertChatOptions(request.getChatOptions()));
        }
        // Memory is attached only on request, through the library's MessageChatMemoryAdvisor over
        // the same ChatMemory bean the configuration provides.
        if (request.isUseChatMemory()) {
            builder.defaultAdvisors(MessageChatMemoryAdvisor.builder(chatMemory).build());
        }
        return builder.build();
    }

    public String simpleCall(String text) {
        // Returns only the answer's text content.
        return getOrCreateChatClient(null).prompt(text).call().content();
    }

    public Flux<String> callStreamContent(AiRequest request) {
        // The request is turned into a Prompt, and the ChatResponse stream is reduced to its text
        // chunks.
        return AiBeanConverter.getContentFromChatResponse(
                getOrCreateChatClient(null).prompt(AiBeanConverter.convertPrompt(request)).stream().chatResponse());
    }
}
