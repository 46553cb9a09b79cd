/*
 * Graph node that decides whether the query matches a predefined scenario and records the outcome
 * for ScenarioDispatcher. It reads the agent and STATE_QUERY1 from state and passes them to
 * ScenarioParseService.findScenario. It then writes a boolean match flag together with the raw
 * result string. It must run after the node that fills STATE_QUERY1, because an empty value fails
 * the assertion. The class also defines a few-shot matching prompt and a template for it.
 */
package com.drarenor.athenai.nl2sql2.node;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY1;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SCENARIO_MATCH;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SCENARIO_RESULT;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.nl2sql2.service.ScenarioParseService;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.template.st.StTemplateRenderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Slf4j
@Component
public class ScenarioMatchNode implements NodeAction {

    /**
     * The prompt asks for a JSON object with the scenario code and name on a hit, or a brief
     * reason otherwise; <query> and <scenario> are the placeholders.
     */
    static String system = """
                     请根据用户的意图与场景定义进行匹配,如果命中则以json结构返回场景code和name,如果未命中则简要说明原因.
            # 样例
            **用户意图**
            查看未审核工单

            **场景定义**
                     场景1
                     code:e1030202approve
                     name:工单审核
                     描述:工单审核

                     场景2
                     code:e103001
                     name:工单查询
                     描述:工单查询

                     场景3
                     code:e1030202que_zhiling
                     name:制令工单查询
                     描述:制令工单查询

                     场景4
                     code:e1030202create
                     name:工单创建
                     描述:工单创建

                     **结果**
                     {"code":"e103001","name":"工单查询"}

            # 验证
            **用户意图**
            <query>

            **场景定义**
            <scenario>

             **结果**

            """;
    /**
     * The '<' and '>' delimiters make <query> and <scenario> the placeholders, so the braces in
     * the JSON example are kept as literal text.
     */
    PromptTemplate promptTemplate = PromptTemplate.builder()
                .renderer(StTemplateRenderer.builder().startDelimiterToken('<').endDelimiterToken('>').build())
                .template(system)
                .build();
    @Autowired
    AiChatService chatService;
    @Autowired
    AiEmbeddingService embeddingService;

    @Autowired
    ScenarioParseService scenarioParseService;

    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        var agent = state.value(STATE_AGENT,"");
        var query = state.value(STATE_QUERY,"");

        var query1 = state.value(STATE_QUERY1,"");
        // This throws IllegalArgumentException when STATE_QUERY1 is missing or empty, for example
        // if PrepareInfoNode has not run.
        Assert.hasLength(query1, "query1 is null");

        // The flag stays false when findScenario returns null, which routes to the general-process
        // node.
        boolean matchScenario = false;

        String scenarioResult = scenarioParseService.findScenario(agent,query1);
        // Any non-null result counts as a match.
        if(null != scenarioResult) {
            matchScenario = true;
        }

        // the scenario result may be null, which Map.of does not allow
        Map<String, Object> result = new HashMap<>();
        result.put(STATE_SCENARIO_MATCH, matchScenario);
        result.put(STATE_SCENARIO_RESULT, scenarioResult);
        return result;
    }
}
