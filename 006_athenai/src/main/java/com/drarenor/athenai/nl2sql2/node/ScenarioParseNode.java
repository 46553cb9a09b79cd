/*
 * Runs the scenario step of an NL-to-SQL graph. It reads three values that earlier nodes wrote
 * into the shared OverAllState: the agent, the rewritten question and a scenario code. It loads
 * the matching AgentScenario and hands it to ScenarioParseService, which generates and executes
 * SQL. The result's schema text is then narrowed to the tables the SQL result reports, and the
 * SqlResultDo is published under STATE_SQL_RESULT for later nodes such as the table output node.
 * The scenario code must already be in state when this node runs, or it stops with an assertion
 * error.
 */
package com.drarenor.athenai.nl2sql2.node;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY1;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SCENARIO_RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SQL_RESULT;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.drarenor.athenai.entity.AgentScenario;
import com.drarenor.athenai.nl2sql.dto.SqlResultDo;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.nl2sql.service.TableInfoService;
import com.drarenor.athenai.nl2sql.utils.Nl2SqlUtils;
import com.drarenor.athenai.nl2sql2.service.ScenarioParseService;
import com.drarenor.athenai.service.AgentScenarioService;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class ScenarioParseNode implements NodeAction {

    public static final PromptTemplate PROMPT_TEMPLATE =
            new PromptTemplate("""
                       根据输入的工具描述和上下文参数进行解析,为工具组织入参,生成json结构结果不要任何描述.
                       样例:
                       [输入]
                       工具描述:
                       ```
                       [
                                    {
                                        "type": "function",
                                        "function": {
                                            "name": "get_current_weather",
                                            "description": "当你想查询指定城市的天气时非常有用。",
                                            "parameters": {
                                                "type": "object",
                                                "properties": {
                                                    "location": {
                                                        "type": "string",
                                                        "description": "城市或县区，比如北京市、杭州市、余杭区等。",
                                                    }
                                                },
                                                "required": ["location"],
                                            },
                                        },
                                    },
                                ]
                                ```

                                上下文参数
                                ```
                                ["location":"上海","name":"张三"]
                                ```

                                [输出]
                                ```
                                [
                                                 {
                                                     "function": {
                                                         "arguments": "{\\"location\\": \\"上海\\"}",
                                                         "name": "get_current_weather"
                                                     },
                                                     "type": "function",
                                                     "index": 0
                                                 }
                                             ]
                                ```
                    """);

    @Autowired
    AgentScenarioService agentScenarioService;
    @Autowired
    ScenarioParseService scenarioParseService;
    @Autowired
    @Lazy
    TableInfoService tableInfoService;


    /**
     * Fails fast through Spring Assert, which throws IllegalArgumentException, when the scenario
     * code is missing or finds no AgentScenario, so SQL generation is never reached without a
     * scenario.
     */
    @Override
    public Map<String, Object> apply(OverAllState state) throws Exception {
        String agent = state.value(STATE_AGENT, "");
        String query = state.value(STATE_QUERY, "");
        // The question handed to SQL generation is the STATE_QUERY1 value, not STATE_QUERY.
        String query1 = state.value(STATE_QUERY1, "");
        String scenarioResult = state.value(STATE_SCENARIO_RESULT, "");
        // Every key above defaults to an empty string, so an absent scenario code arrives here as
        // "" and is rejected by hasLength instead of being passed on as null.
        Assert.hasLength(scenarioResult, "scenario code is null");
        AgentScenario scenario = agentScenarioService.findByAgentAndCode(agent, scenarioResult);
        Assert.notNull(scenario, "can not find AgentScenario by code " + scenarioResult);
        // scenarioSqlQuery already sets the schema text to every candidate table it offered the
        // model, which can be wider than what the final SQL uses.
        SqlResultDo result = scenarioParseService.scenarioSqlQuery(scenario, query1);
        // When the result names its tables, the schema text is rebuilt from just those tables, so
        // later prompts see only the tables the SQL involves. An empty or null table list keeps
        // the wider schema from scenarioSqlQuery.
        if (!CollectionUtils.isEmpty(result.getTables())) {
            List<TableInfo> tableInfos = tableInfoService.findByCodes(result.getTables(), agent);
            String schemaStr = Nl2SqlUtils.formatTablePrompt(tableInfos);
            result.setSchemas(schemaStr);
        }
        // The single key STATE_SQL_RESULT is what TableDataOutputNode reads back as a SqlResultDo.
        return Map.of(STATE_SQL_RESULT, result);
    }

}
