/*
 * Chooses and runs a predefined query scenario for a natural-language question. findScenario
 * searches the agent's scenario documents, lists the hits as numbered scenarios in a prompt and
 * asks a chat model to return the matching code as JSON. scenarioQuery loads that AgentScenario
 * and runs scenarioSqlQuery, and falls back to Nl2SqlService.query1 when no scenario is chosen or
 * found. scenarioSqlQuery gathers candidate tables, formats their schema and has Nl2SqlService
 * generate and execute SQL, guided by the scenario's SQL example.
 */
package com.drarenor.athenai.nl2sql2.service;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.agent_scenario_suffix;

import ch.qos.logback.core.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson2.JSON;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.AiSearchRequest;
import com.drarenor.athenai.entity.AgentScenario;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;
import com.drarenor.athenai.nl2sql.dto.SqlResultDo;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.nl2sql.service.Nl2SqlService;
import com.drarenor.athenai.nl2sql.service.SqlAsistantService;
import com.drarenor.athenai.nl2sql.service.SqlExecutorService;
import com.drarenor.athenai.nl2sql.service.TableInfoService;
import com.drarenor.athenai.nl2sql.utils.Nl2SqlUtils;
import com.drarenor.athenai.service.AgentScenarioService;

import io.micrometer.common.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.document.Document;
import org.springframework.ai.template.st.StTemplateRenderer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
public class ScenarioParseService {
    /**
     * Gives a worked example of matching an intent against four scenarios and answering with a
     * JSON code and name, then leaves <query> and <scenario> to fill. On no match the model is
     * told to explain briefly, which findScenario treats as no scenario.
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
     * The ST renderer's default delimiters are curly braces, which would clash with the JSON
     * braces in the example result. Angle brackets leave <query> and <scenario> as the only
     * placeholders.
     */
    PromptTemplate promptTemplate = PromptTemplate.builder().renderer(StTemplateRenderer.builder()
            .startDelimiterToken('<')
            .endDelimiterToken('>')
            .build()).template(system).build();

    @Autowired
    AiChatService chatService;
    @Autowired
    AiEmbeddingService embeddingService;
    @Autowired
    @Lazy
    Nl2SqlService nl2SqlService;
    @Autowired
    SqlExecutorService sqlExecutorService;
    @Autowired
    SqlAsistantService sqlAsistantService;
    @Autowired
    AiChatService aiChatService;

    @Autowired
    AiEmbeddingService aiEmbeddingService;
    @Autowired
    @Lazy
    TableInfoService tableInfoService;
    @Autowired
    AgentScenarioService agentScenarioService;

    /**
     * Takes the scenario path only when the model picks a code and that code resolves to an
     * AgentScenario for this agent. Every other case is answered by the general NL-to-SQL path.
     */
    public SqlResultDo scenarioQuery(String agent, String query) throws Exception {
        String code = findScenario(agent, query);
        if (null != code) {
            AgentScenario scenario = agentScenarioService.findByAgentAndCode(agent, code);
            if (null != scenario) {
                return scenarioSqlQuery(scenario, query);
            }
        }
        return nl2SqlService.query1(agent, query);
    }

    public String findScenario(String agent, String query) {
        // Scenario documents are searched under the agent name plus agent_scenario_suffix, a
        // different key from the plain agent name that scenarioSqlQuery uses for table documents.
        String scenarioAgent = agent + agent_scenario_suffix;
        AiSearchRequest searchRequest = new AiSearchRequest();
        searchRequest.setAgent(scenarioAgent);
        // At most four scenarios with a similarity of at least 0.4 are offered. With no hit the
        // method returns null without calling the model.
        searchRequest.setTopK(4);
        searchRequest.setSimilarityThreshold(0.4);
        searchRequest.setQuery(query);
        List<Document> docs = embeddingService.searchDocuments(searchRequest);
        log.info("match scenario docs:" + docs.size());
        log.info("" + docs);
        String scenarioResult = null;
        if (docs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            int i = 1;
            for (Document doc : docs) {
                Object code = doc.getMetadata().get("code");
                Object name = doc.getMetadata().get("name");
                String text = doc.getText();
                // Documents without a code are skipped and use up no number. With three hits where
                // the second lacks a code, the first is listed as 场景1 and the third as 场景2. If
                // every hit lacks a code, the model still gets an empty scenario list.
                if (null == code) {
                    continue;
                }
                sb.append("场景").append(i).append(System.lineSeparator())
                        .append("code:").append(code).append(System.lineSeparator())
                        .append("name:").append(name).append(System.lineSeparator())
                        .append("描述:").append(text).append(System.lineSeparator());
                sb.append(System.lineSeparator());
                i++;
            }
            String prompt = promptTemplate.render(Map.of("query", query, "scenario", sb.toString()));
            String content = chatService.simpleCall(prompt);
            try {
                // Only the code of the parsed reply is used. An empty code, a plain-text
                // explanation or any parse error all leave the result null, so callers treat them
                // alike as no match.
                AgentScenario knowledgeBase = JSON.parseObject(content, AgentScenario.class);
                scenarioResult = knowledgeBase.getCode();
                if (StringUtils.isNotEmpty(scenarioResult)) {
                    log.info("命中场景," + JSON.toJSONString(knowledgeBase));
                } else {
                    log.info("未命中场景1:" + content);
                    scenarioResult = null;
                }
            } catch (Exception e) {
                log.info("未命中场景2:" + content);
            }
        }
        return scenarioResult;
    }


    public SqlResultDo scenarioSqlQuery(AgentScenario scenario, String query) {
        String agent = scenario.getAgent();
        // A database config for the scenario's agent is required, because its dialect goes into
        // the generation parameters.
        DbConfig dbConfig = sqlAsistantService.getDbConfig(agent);
        Assert.notNull(dbConfig, "dbConfig is null");
        //核心表
        Set<String> tables = new HashSet<>();
        // Core tables come from coreTableStr as a JSON array of names. If it is malformed or holds
        // a non-string, the error is printed, names added before it stay, and the table search
        // below still runs.
        if (null != scenario.getCoreTableStr()) {
            try {
                JSONArray jsonArray = com.alibaba.fastjson.JSON.parseArray(scenario.getCoreTableStr());
                jsonArray.forEach(x -> tables.add((String) x));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AiSearchRequest request = new AiSearchRequest();
        request.setQuery(query);
        request.setAgent(agent);
        // Up to 20 table-type documents matching the question add their non-blank names to the
        // core tables. The HashSet drops duplicates, so a core table that is also found by the
        // search is listed once.
        request.setFilterExpression("vectorType == 'table'");
        request.setTopK(20);
        var schemas = aiEmbeddingService.searchDocuments(request);
        for (var document : schemas) {
            String table = (String) document.getMetadata().get("name");
            if (org.apache.commons.lang3.StringUtils.isNoneBlank(table)) {
                tables.add(table);
            }
        }
        List<TableInfo> tableInfos = tableInfoService.findByCodes(tables.stream().toList(), agent);
        String schemaStr = Nl2SqlUtils.formatTablePrompt(tableInfos);
        Map<String, Object> params = new HashMap<>();
        params.put("dialect", dbConfig.getDialectType());
        params.put("question", query);
        params.put("evidence", "");
        params.put("schema_info", schemaStr);
        // Evidence is always empty and a missing SQL example becomes an empty string, so every
        // template key gets a value.
        params.put("eg", StringUtil.nullStringToEmpty(scenario.getSqlDemoStr()));
        SqlResultDo result = nl2SqlService.generateAndExecute(agent, params);
        // Keeps the schema text of all candidate tables on the result. ScenarioParseNode may later
        // narrow it to the tables the result names.
        result.setSchemas(schemaStr);
        return result;
    }

}
