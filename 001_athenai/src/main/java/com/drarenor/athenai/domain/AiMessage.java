package com.drarenor.athenai.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A user message with its media and metadata.
 */
@Data
public class AiMessage {

    private String text;

    /**
     * Null until set, as for a message with text only.
     */
    private List<AiMedia> media;

    private Map<String, Object> metadata;
}
