package com.drarenor.athenai.component;

import java.util.Map;

import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Renders a prompt template and returns the model's answer to it.
 */
@Component
public class PromptAsistant {

    @Autowired
    AiChatService aiChatService;

    public String process(PromptTemplate template, Map<String, Object> params) {
        // Rendered with params and sent through the shared plain client: no system text, options
        // or memory.
        return aiChatService.simpleCall(template.render(params));
    }
}
