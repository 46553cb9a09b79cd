/*
 * Helpers that graph nodes use to read values from the shared OverAllState: the required agent and
 * query strings, and the plan step currently being executed.
 */
package com.drarenor.athenai.nl2sql.utils;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;

import cn.hutool.core.lang.Assert;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.model.ExecutionStep;
import com.drarenor.athenai.model.Plan;

import java.util.List;

import org.springframework.ai.converter.BeanOutputConverter;
import org.springframework.core.ParameterizedTypeReference;

public class NodeUtil {

    /**
     * A single static converter parses the planner node's text output into a Plan for every call.
     */
    static BeanOutputConverter<Plan> converter = new BeanOutputConverter<>(new ParameterizedTypeReference<Plan>() {
    });

    public static String agentFromState(OverAllState state) {
        // A missing key defaults to "", so the hutool assertion fails with an
        // IllegalArgumentException instead of returning null or blank.
        String agent = state.value(STATE_AGENT, "");
        Assert.notBlank(agent);
        return agent;
    }

    public static String queryFromState(OverAllState state) {
        String query = state.value(STATE_QUERY, "");
        Assert.notBlank(query);
        return query;
    }

    /**
     * 从OverAllState中获取当前的执行步骤信息
     * <p>
     * 包括获取计划、定位当前步骤和类型转换
     *
     * @param state 包含计划信息的状态对象
     * @return 当前执行的ExecutionStep
     * @throws RuntimeException 当计划为空或当前步骤索引无效时抛出异常
     */
    public static ExecutionStep getCurrentExecutionStep(OverAllState state) {
        String plannerNodeOutput = state.value("PLANNER_NODE_OUTPUT", String.class)
                .orElseThrow(() -> new IllegalStateException("计划节点输出为空"));
        // 获取当前执行的具体步骤
        Plan plan = converter.convert(plannerNodeOutput);
        if (plan == null) {
            throw new IllegalStateException("计划解析失败");
        }
        // Step numbers start at 1, and an absent PLAN_CURRENT_STEP is treated as step 1.
        Integer currentStep = state.value("PLAN_CURRENT_STEP", 1);

        List<ExecutionStep> executionPlan = plan.getExecutionPlan();

        if (executionPlan == null || executionPlan.isEmpty()) {
            throw new IllegalStateException("执行计划为空");
        }

        // 根据当前步骤编号获取对应的ExecutionStep对象
        int stepIndex = currentStep - 1; // 计划步骤从1开始，数组索引从0开始
        // For example, step 3 with a two-step plan gives index 2, which is out of range and
        // throws; step 0 gives -1 and also throws.
        if (stepIndex >= 0 && stepIndex < executionPlan.size()) {
            return executionPlan.get(stepIndex);
        } else {
            throw new IllegalStateException("当前步骤索引超出范围: " + stepIndex);
        }

    }

    /**
     * This uses the same default of 1 as getCurrentExecutionStep, so the two agree when the key
     * has not been set yet.
     */
    public static Integer getCurrentStepNumber(OverAllState state) {
        return state.value("PLAN_CURRENT_STEP", 1);
    }
}
