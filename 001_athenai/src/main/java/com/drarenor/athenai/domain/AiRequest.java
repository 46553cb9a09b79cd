package com.drarenor.athenai.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A chat request: either messages, or a system and a user text rendered with params.
 */
@Data
public class AiRequest {

    private List<AiMessage> messages;

    private AiOptions chatOptions;

    private String system;

    private String text;

    private Map<String, Object> params;

    private String agent;

    /**
     * A primitive that is false by default, so memory is used only when asked for.
     */
    private boolean useChatMemory;

    /**
     * Sets only text: no system, options or memory.
     */
    public static AiRequest create(String text) {
        AiRequest request = new AiRequest();
        request.setText(text);
        return request;
    }
}
