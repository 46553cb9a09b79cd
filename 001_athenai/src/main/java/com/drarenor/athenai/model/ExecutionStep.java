package com.drarenor.athenai.model;

import lombok.Data;

/**
 * One step of a plan: its number, the tool it uses and what it does.
 */
@Data
public class ExecutionStep {

    /**
     * The step's number in the plan.
     */
    private int step;

    /**
     * A tool name as plain text.
     */
    private String toolToUse;

    private String description;
}
