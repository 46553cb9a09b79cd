/*
 * Exposes REST endpoints under /api/scenario that seed and query a natural-language-to-SQL agent,
 * always for the single agent identifier held in the agent field. Setup runs through three
 * endpoints: addTables reads table definitions with loadE10Tables and stores each through
 * SchemaService, initTables asks SchemaService to initialise that agent's schema, and addScenario
 * builds scenario records and stores them under agent_scenario. Queries take three paths. test01
 * fetches the e1030202query scenario that addScenario stores and runs it directly through
 * ScenarioParseService. test02 and chat1 hand a state map to SimpleSqlGraphService and return its
 * RESULT entry. chat2 lets a chat model decide when to call tools, one of which wraps
 * ScenarioParseService.
 */
package com.drarenor.athenai.nl2sql2.controller;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.RESULT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_AGENT;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_QUERY;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.agent_scenario_suffix;

import com.alibaba.cloud.ai.graph.exception.GraphRunnerException;
import com.alibaba.fastjson2.JSON;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.AiRequest;
import com.drarenor.athenai.entity.AgentScenario;
import com.drarenor.athenai.nl2sql.povo.InitSchemaDto;
import com.drarenor.athenai.nl2sql2.Nl2sqlMcpTool2;
import com.drarenor.athenai.nl2sql2.SimpleSqlGraphService;
import com.drarenor.athenai.nl2sql2.dto.E10Table;
import com.drarenor.athenai.nl2sql2.service.ScenarioParseService;
import com.drarenor.athenai.nl2sql2.service.SchemaService;
import com.drarenor.athenai.service.AgentKnowledgeService;
import com.drarenor.athenai.service.AgentScenarioService;
import com.drarenor.athenai.tool.TimeTool;
import com.drarenor.athenai.utils.FilesUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/scenario")
@Slf4j
public class AgentScenarioTestController {

    @Autowired
    AgentKnowledgeService knowledgeService;

    @Autowired
    AgentScenarioService agentScenarioService;

    /**
     * Every endpoint scopes its work to this agent identifier; it is an instance field rather than
     * a request value, so callers cannot direct a request at another agent.
     */
    String agent = "e10_80_1";

    /**
     * Derived once at construction by appending the shared suffix constant to agent; field
     * initializers run in declaration order, so agent is already set here, but reassigning agent
     * later would leave this value unchanged.
     */
    String agent_scenario = agent+agent_scenario_suffix;


    @Autowired
    SimpleSqlGraphService simpleSqlGraphService;

    @Autowired
    ScenarioParseService scenarioParseService;

    @Autowired
    SchemaService schemaService;

    @Autowired
    AiChatService aiChatService;

    @Autowired
    AiEmbeddingService embeddingService;

    @Autowired
    MessageChatMemoryAdvisor messageChatMemoryAdvisor;

    /**
     * Looks up the stored scenario by the fixed code e1030202query for this agent and passes it
     * together with the raw query text to scenarioSqlQuery, returning that result unchanged.
     */
    @GetMapping("test01")
    public Object test01(@RequestParam String query){
        AgentScenario scenario = agentScenarioService.findByAgentAndCode(agent,"e1030202query");
        return scenarioParseService.scenarioSqlQuery(scenario, query);
    }


    /**
     * The request body is passed to the graph unchanged as its input state, so the caller must
     * supply whatever keys the graph reads; only the RESULT entry of the final state is returned.
     * The chatId header is required by the mapping, so Spring rejects a request that lacks it
     * before this method runs.
     */
    @PostMapping ("test02")
    public Object test02(@RequestBody Map<String, Object> param,@RequestHeader("chatId") String chatId) throws GraphRunnerException {
        Map<String, Object>  result = simpleSqlGraphService.invoke(param);
        System.out.println(result);
        return result.get(RESULT);
    }

    /**
     * Collects successes and failures separately so that the final log shows both counts. The
     * endpoint returns "ok" whatever the outcome, so failures can be seen only in the logs.
     */
    @GetMapping("addTables")
    public Object addTables(){
        List<String> successTables = new ArrayList<>();
        List<String> failedTables = new ArrayList<>();
        // Loading happens outside the try block, so an unreadable file or a malformed JSON chunk
        // fails the whole request before any table is saved; the catch below only isolates errors
        // from saveSchema1.
        List<E10Table> tables = loadE10Tables();
        for (E10Table e10Table : tables) {
            // Each table gets its own try/catch, so one failing table is recorded and skipped
            // while the loop goes on with the rest.
            try {
                schemaService.saveSchema1(agent, e10Table);
                successTables.add(e10Table.getTableName());
                System.out.println("成功:"+ e10Table.getTableName());
            } catch (Exception e) {
                System.err.println("失败:"+ e10Table.getTableName());
                failedTables.add(e10Table.getTableName());
                e.printStackTrace();
            }

        }
        System.out.println("successTables:"+successTables.size());
        System.out.println(successTables);

        System.err.println("failedTables:"+failedTables.size());
        System.out.println(failedTables);
        return "ok";
    }

    @GetMapping("initTables")
    public Object initTables(){
        // The DTO carries only the agent, so initialisation covers whatever SchemaService holds
        // for this agent and nothing narrower.
        InitSchemaDto dto = new InitSchemaDto();
        dto.setAgent(agent);
        schemaService.initSchema1(dto);
        return "ok";
    }

    /**
     * Builds the graph's input state from three values: the agent, the raw prompt as the query,
     * and the chat id stored under Spring AI's conversation-id key so that turns with the same id
     * share memory. When the header is missing, every such caller shares the default id.
     */
    @PostMapping("/chat1")
    @Operation(summary = "DashScope Flux Chat")
    public String chat1(HttpServletResponse response, @Validated @RequestBody String prompt,
                                @RequestHeader(value = "model", required = false) String model,
                                @RequestHeader(value = "chatId", required = false, defaultValue = "spring-ai-alibaba-playground-chat") String chatId
    ) throws GraphRunnerException {
        Map<String, Object> param = new HashMap<>();
        param.put(STATE_AGENT, agent);
        param.put(STATE_QUERY, prompt);
        param.put(ChatMemory.CONVERSATION_ID, chatId);
        Map<String, Object>  result = simpleSqlGraphService.invoke(param);
        System.out.println(result);
        // The cast assumes the graph puts a String under RESULT; any other type throws
        // ClassCastException at runtime.
        return (String) result.get(RESULT);
    }

    /**
     * Unlike chat1, this path bypasses the graph and makes one chat-model call. The model reads
     * the system prompt, may call the time tool or the business-query tool any number of times,
     * and the final text reply is returned.
     */
    @PostMapping("/chat")
    @Operation(summary = "DashScope Flux Chat")
    public String chat2(HttpServletResponse response, @Validated @RequestBody String prompt,
                                @RequestHeader(value = "model", required = false) String model,
                                @RequestHeader(value = "chatId", required = false, defaultValue = "spring-ai-alibaba-playground-chat") String chatId
    ) throws GraphRunnerException {
        log.info("Starting stream search for query: {} with agentId: {} with chatId {}", prompt, agent, chatId);
        // The system prompt sets the assistant's role, allows complex requests to be split into
        // several tool queries, asks for multi-row results as Markdown tables, and embeds the
        // module hierarchy as a top-down graph. Its node codes follow the same scheme as scenario
        // categories: category e1030202 extends the node code e10302 by two digits.
        String system = """
                你是一个专业ERP助手：精通ERP系统，精准理解用户业务意图并自动完成任务.
                ## 核心能力
                   - 通过工具查询业务数据并分析,复杂任务可以拆分为多个查询并汇总分析
                ## 展示规范
                   - 多条结果：使用Markdown表格形式展示
                ## 业务知识
                graph TB
                E10(E10ERP系统)-->e101[公共管理系统]
                E10-->e102[供应链管理系统]
                E10-->e103[生产制造管理系统]
                E10-->e104[财务管理系统]
                
                e101-->e10101[基础数据]
                e101-->e10102[系统参数]
                e101-->e10103[系统设定]
                e101-->e10104[管理工具]
                e101-->e10105[监控预警]
                
                e102-->e10201[存货管理]
                e102-->e10202[采购管理]
                e102-->e10203[销售分销]
                e102-->e10204[条码管理]
                e102-->e10205[序列号管理]
                e102-->e10206[出口管理]
                e102-->e10207[售股管理]
                e102-->e10208[物流直连]
                
                e103-->e10301[BOM管理]
                e103-->e10302[工单管理]
                e103-->e10303[工艺管理]
                e103-->e10304[计划管理]
                e103-->e10305[生产排程]
                e103-->e10306[交料排程]
                e103-->e10307[质量管理]
                e103-->e10308[设备管理]
                
                e104-->e10401[总账]
                e104-->e10402[应收管理]
                e104-->e10403[应付管理]
                e104-->e10404[出纳管理]
                e104-->e10405[资产管理]
                e104-->e10406[生产成本]
                e104-->e10407[自动分录]
                e104-->e10408[合并报表]
                e104-->e10409[利润中心]
                e104-->e10410[银企直连]
                e104-->e10411[税务发票管理]
                e104-->e10412[越南财务解决方案]
                e104-->e10413[税务发票管理]
                e104-->e10414[票据管理]
                """;

        AiRequest aiRequest = new AiRequest();

        aiRequest.setAgent(agent);
        aiRequest.setSystem(system);
        // Memory is switched on here, and the conversation id passed to the advisors below decides
        // which history is loaded and appended, so the same chatId continues one conversation.
        aiRequest.setUseChatMemory(true);
        return aiChatService.createChatClient(aiRequest).prompt()
                .user(prompt)
                .tools(new TimeTool())
                .tools(new Nl2sqlMcpTool2(scenarioParseService))
                .toolContext(Map.of("agent", agent))
                .advisors(a -> a
                        .param(ChatMemory.CONVERSATION_ID, chatId)
                )
                .call()
                .content();

    }

    /**
     * Builds six scenarios that all share category e1030202 and the current agent. Only the first
     * is fully specified, with access rules, core tables, join relations, a tool schema and SQL
     * examples; the other five carry just a code, a name and a prompt.
     */
    @GetMapping("addScenario")
    public Object addScenario(){
        AgentScenario s1 = new AgentScenario();
        s1.setCategory("e1030202");
        s1.setCode("e1030202query");
        s1.setName("工单查询");
        s1.setPrompt("工单查询");
        // Access rules form a JSON array of allow entries, each naming either a user or a role as
        // its subject.
        s1.setAccessStr("""
                [{"effect":"allow","subject":{"user":"zhangsan"}},{"effect":"allow","subject":{"role":"manager"}}]""");
        // Core tables are a JSON array of table names centred on MO, listing the tables this
        // scenario's SQL is expected to draw on.
        s1.setCoreTableStr("""
                ["MO","ITEM","UNIT","ITEM_FEATURE","ITEM_ROUTING","ADMIN_UNIT","ITEM_LOT","WAREHOUSE","PROJECT","SUPPLY_SYNERGY","EMPLOYEE","USER","MO_D","ADP_PS_D","ADP_PS_MO","WRITEOFFS_IR","WRITEOFFS_MR","COMBINE_TEMPLATE","COST_DOC","INNER_TRANSFER_DOC_D","ISSUE_RECEIPT_MO","ISSUE_RECEIPT_D","MO_DAILY_PRODUCTION_QTY","MO_DEMAND","MO_PRODUCT","MO_ISSUED_SETS","MO_BATCH_CHANGE_D","MO_CHANGE","MO_DISPATCHED","MO_RECEIPT_D","MO_ROUTING","TO_DISPATCH","MO_ROUTING_PRODUCT","MO_SPLIT"]""");
       // Each relation is a join condition written as Table.Column=Table.Column; most tie a child
       // table to MO through MO_ID, and several MO columns point to the same target, for example
       // both CreateBy and ModifiedBy to USER.USER_ID.
       s1.setCoreTableRelationStr("""
               ["MO.ITEM_ID=ITEM.ITEM_ID","MO.UNIT_ID=UNIT.UNIT_ID","MO.ITEM_FEATURE_ID=ITEM_FEATURE.ITEM_FEATURE_ID","MO.ITEM_ROUTING_ID=ITEM_ROUTING.ITEM_ROUTING_ID","MO.ADMIN_UNIT_ID=ADMIN_UNIT.ADMIN_UNIT_ID","MO.ITEM_LOT_ID=ITEM_LOT.ITEM_LOT_ID","MO.WAREHOUSE_ID=WAREHOUSE.WAREHOUSE_ID","MO.PROJECT_ID=PROJECT.PROJECT_ID","MO.SYNERGY_ID=SUPPLY_SYNERGY.SYNERGY_ID","MO.Owner_Dept=ADMIN_UNIT.ADMIN_UNIT_ID","MO.Owner_Emp=EMPLOYEE.EMPLOYEE_ID","MO.CreateBy=USER.USER_ID","MO.ModifiedBy=USER.USER_ID","MO_D.ITEM_ID=MO.ITEM_ID","ADP_PS_D.MO_ID=MO.MO_ID","ADP_PS_MO.MO_ID=MO.MO_ID","WRITEOFFS_IR.MO_ID=MO.MO_ID","WRITEOFFS_MR.MO_ID=MO.MO_ID","COMBINE_TEMPLATE.MO_ID=MO.MO_ID","COST_DOC.MO_ID=MO.MO_ID","INNER_TRANSFER_DOC_D.MO_ID=MO.MO_ID","ISSUE_RECEIPT_MO.MO_ID=MO.MO_ID","ISSUE_RECEIPT_D.MO_ID=MO.MO_ID","MO_DAILY_PRODUCTION_QTY.MO_ID=MO.MO_ID","MO_DEMAND.MO_ID=MO.MO_ID","MO_PRODUCT.MO_ID=MO.MO_ID","MO_ISSUED_SETS.MO_ID=MO.MO_ID","MO_BATCH_CHANGE_D.MO_ID=MO.MO_ID","MO_CHANGE.MO_ID=MO.MO_ID","MO_DISPATCHED.MO_ID=MO.MO_ID","MO_RECEIPT_D.MO_ID=MO.MO_ID","MO_ROUTING.MO_ID=MO.MO_ID","TO_DISPATCH.MO_ID=MO.MO_ID","MO_ROUTING_PRODUCT.MO_ID=MO.MO_ID","MO_SPLIT.MO_ID=MO.MO_ID"]""");
        // The tool definition follows the function-calling JSON schema and declares
        // businessQueryService with string parameters query and scenario, both required.
        s1.setToolStr("""
                [
                        {
                            "function": {
                                "description": "通过生成并执行sql提供业务数据查询,需要提供比较完善的语义",
                                "name": "businessQueryService",
                                "parameters": {
                                    "properties": {
                                        "query": {
                                            "description": "执行操作的描述",
                                            "type": "string"
                                        },
                                        "scenario": {
                                            "description": "场景code",
                                            "type": "string"
                                        }
                                    },
                                    "required": [
                                        "query","scenario"
                                    ],
                                    "type": "object"
                                }
                            },
                            "type": "function"
                        }
                    ]
                """);

        // Few-shot examples pair a question with a JSON output of the form {"sql": ..., "tables":
        // [...]}. The SQL uses SQL Server syntax (DATEADD, GETDATE, and brackets around USER
        // because it is a reserved word), so generated queries are steered toward that dialect.
        s1.setSqlDemoStr("""
                [问题]
                查询最近完工的工单
                [输出]
                {"sql":"SELECT t0.MO_ID AS MO_ID, t0.ITEM_DESCRIPTION AS ITEM_DESCRIPTION, t0.ITEM_SPECIFICATION AS ITEM_SPECIFICATION, t0.BOM_VERSION_TIMES AS BOM_VERSION_TIMES, t0.BOM_DATE AS BOM_DATE, t0.URGENT AS URGENT, t0.STATUS AS STATUS, t0.LOT_MO_FLAG AS LOT_MO_FLAG, t0.PLAN_QTY AS PLAN_QTY, t0.REQ_QTY AS REQ_QTY, t0.COMPLETED_QTY AS COMPLETED_QTY, t0.SCRAP_QTY AS SCRAP_QTY, t0.DESTROYED_QTY AS DESTROYED_QTY, t0.PLAN_START_DATE AS PLAN_START_DATE, t0.PLAN_COMPLETE_DATE AS PLAN_COMPLETE_DATE, t0.ACTUAL_START_DATE AS ACTUAL_START_DATE, t0.ACTUAL_COMPLETE_DATE AS ACTUAL_COMPLETE_DATE FROM MO AS t0 WHERE t0.STATUS = 'Y' and t0.ACTUAL_COMPLETE_DATE >= DATEADD(day, -7, GETDATE()) ORDER BY t0.ACTUAL_COMPLETE_DATE DESC","tables":["MO"]}
                
                [问题]
                查看已审核的工单
                [输出]
                {"sql":"SELECT t0.MO_ID AS MO_ID, t0.ITEM_DESCRIPTION AS ITEM_DESCRIPTION, t0.ITEM_SPECIFICATION AS ITEM_SPECIFICATION, t0.BOM_VERSION_TIMES AS BOM_VERSION_TIMES, t0.BOM_DATE AS BOM_DATE, t0.URGENT AS URGENT, t0.STATUS AS STATUS, t0.LOT_MO_FLAG AS LOT_MO_FLAG, t0.PLAN_QTY AS PLAN_QTY, t0.REQ_QTY AS REQ_QTY, t0.COMPLETED_QTY AS COMPLETED_QTY, t0.SCRAP_QTY AS SCRAP_QTY, t0.DESTROYED_QTY AS DESTROYED_QTY, t0.ApproveStatus AS ApproveStatus, t0.ApproveDate AS ApproveDate, t1.USER_NAME as USER_NAME FROM [MO] AS t0 left join [USER] t1 on t0.ApproveBy=t1.USER_ID WHERE t0.ApproveStatus = 'Y' ORDER BY t0.ApproveStatus DESC","tables":["MO","USER"]}
                
                [问题]
                查询23年10月未审核的工单，显示工厂、物料、工艺、项目、数量、状态、来源、部门等，并按工单号和日期排序，以便审批和生产计划管理
                [输出]
                {"sql":"SELECT t0.MO_ID, t1.PLANT_NAME AS Factory, t0.ITEM_DESCRIPTION AS Material, t9.ROUTING_DES AS Process, t15.PROJECT_NAME AS Project, t0.PLAN_QTY AS Quantity, t0.STATUS AS Status, CASE t0.SOURCE_ID_RTK WHEN 'SUPPLIER' THEN t6.SUPPLIER_NAME WHEN 'WORK_CENTER' THEN t7.WORK_CENTER_NAME END AS Source, t13.ADMIN_UNIT_NAME AS Department, t19.USER_NAME AS Approver FROM MO AS t0 LEFT JOIN PLANT AS t1 ON t0.Owner_Org_ROid = t1.PLANT_ID LEFT JOIN ITEM_ROUTING AS t9 ON t0.ITEM_ROUTING_ID = t9.ITEM_ROUTING_ID LEFT JOIN PROJECT AS t15 ON t0.PROJECT_ID = t15.PROJECT_ID LEFT JOIN SUPPLIER AS t6 ON t0.SOURCE_ID_ROid = t6.SUPPLIER_BUSINESS_ID LEFT JOIN WORK_CENTER AS t7 ON t0.SOURCE_ID_ROid = t7.WORK_CENTER_ID LEFT JOIN ADMIN_UNIT AS t13 ON t0.Owner_Dept = t13.ADMIN_UNIT_ID LEFT JOIN [USER] AS t19 ON t0.ApproveBy = t19.USER_ID WHERE t0.DOC_DATE >= '2023-10-01' AND t0.DOC_DATE <= '2023-10-31' AND t0.ApproveStatus = 'N' ORDER BY t0.DOC_NO ASC, t0.DOC_DATE ASC;","tables":["MO","PLANT","ITEM_ROUTING","PROJECT","SUPPLIER","WORK_CENTER","ADMIN_UNIT","USER"]}
                
                """);
        s1.setAgent(agent);


        // The remaining scenarios register only an identity, a display name and a prompt, with no
        // tables, tools or examples attached.
        AgentScenario s2 = new AgentScenario();
        s2.setCategory("e1030202");
        s2.setCode("e1030202create");
        s2.setName("工单创建");
        s2.setPrompt("工单创建");
        s2.setAgent(agent);

        AgentScenario s3 = new AgentScenario();
        s3.setCategory("e1030202");
        s3.setCode("e1030202approve");
        s3.setName("工单审核");
        s3.setPrompt("工单审核");
        s3.setAgent(agent);

        AgentScenario s4 = new AgentScenario();
        s4.setCategory("e1030202");
        s4.setCode("e1030202print");
        s4.setName("工单打印");
        s4.setPrompt("工单打印");
        s4.setAgent(agent);

        AgentScenario s5 = new AgentScenario();
        s5.setCategory("e1030202");
        s5.setCode("e1030202send");
        s5.setName("工单发料");
        s5.setPrompt("工单发料");
        s5.setAgent(agent);

        AgentScenario s6 = new AgentScenario();
        s6.setCategory("e1030202");
        s6.setCode("e1030202query_zhiling");
        s6.setName("制令工单查询");
        s6.setPrompt("制令工单查询");
        s6.setAgent(agent);

        // Scenarios are stored in the agent_scenario collection, not under agent, and each is
        // passed with a null third argument.
        agentScenarioService.addKnowledge(agent_scenario, s1,null);
        agentScenarioService.addKnowledge(agent_scenario, s2,null);
        agentScenarioService.addKnowledge(agent_scenario, s3,null);
        agentScenarioService.addKnowledge(agent_scenario, s4,null);
        agentScenarioService.addKnowledge(agent_scenario, s5,null);
        agentScenarioService.addKnowledge(agent_scenario, s6,null);
        return "ok";
    }


    // Table definitions are stored as JSON documents separated by "=//=//="
    public static List<E10Table> loadE10Tables()
    {
        // Reads the whole definition file from a fixed local path in one call, so this only works
        // on a machine where that file exists.
        String content = FilesUtils.loadContent("D:\\test\\e10-etl.txt");
        // String.split drops trailing empty strings, so a separator at the very end of the file
        // adds no extra entry.
        String[] tables = content.split("=//=//=");
        List<E10Table> list = new ArrayList<>();
        for (String t : tables) {
            // Each chunk is parsed on its own into an E10Table, and the list keeps the file's
            // order, which addTables then follows when saving.
            E10Table table = JSON.parseObject(t, E10Table.class);
            list.add(table);
        }
        return list;
    }

}
