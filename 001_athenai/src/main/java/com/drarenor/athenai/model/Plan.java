package com.drarenor.athenai.model;

import java.util.List;

import lombok.Data;

/**
 * A planner's output: its reasoning and the numbered steps to run.
 */
@Data
public class Plan {

    private String thoughtProcess;

    /**
     * Steps in list order, each carrying its own number.
     */
    private List<ExecutionStep> executionPlan;
}
