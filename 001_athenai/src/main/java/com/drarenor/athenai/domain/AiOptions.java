package com.drarenor.athenai.domain;

import lombok.Data;

/**
 * Chat options, copied by name onto the model's options.
 */
@Data
public class AiOptions {

    private String model;

    /**
     * Boxed types, so an unset option stays null rather than zero.
     */
    private Double temperature;

    private Double topP;

    private Integer maxTokens;
}
