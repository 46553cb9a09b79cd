/*
 * Turns a natural-language question into SQL, runs it, and asks the model to repair the SQL when
 * it fails. query1 and query2 gather evidence documents and candidate table schemas through
 * SqlAsistantService and build one shared parameter map. They then hand it to generateAndExecute,
 * which alternates generateSql and SqlExecutorService for up to three attempts on a single result
 * object. Separately, the class holds a compiled state graph that invoke runs on a caller-supplied
 * map.
 */
package com.drarenor.athenai.nl2sql.service;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.exception.GraphRunnerException;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.alibaba.fastjson.JSON;
import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;
import com.drarenor.athenai.nl2sql.constant.PromptConstant;
import com.drarenor.athenai.nl2sql.dto.SqlResultDo;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.nl2sql.utils.Nl2SqlUtils;
import com.drarenor.athenai.tool.TimeTool;
import com.drarenor.athenai.utils.MarkdownParser;
import com.drarenor.athenai.utils.PromptUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.springframework.ai.document.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
@Slf4j
public class Nl2SqlService {
    /**
     * Compiled once in the constructor from the graph bean qualified "nl2sqlGraph" and reused by
     * every invoke call.
     */
    private final CompiledGraph nl2sqlGraph;

    /**
     * Field-injected collaborators are set only after the constructor returns, so the constructor
     * may use nothing but the graph argument.
     */
    @Autowired
    SqlExecutorService sqlExecutorService;

    @Autowired
    AiChatService aiChatService;

    @Autowired
    SqlAsistantService sqlAsistantService;

    /**
     * A GraphStateException from compile fails creation of this bean; the cap of 100 limits
     * iterations for each graph run.
     */
    public Nl2SqlService(@Qualifier("nl2sqlGraph") StateGraph stateGraph) throws GraphStateException {
        this.nl2sqlGraph = stateGraph.compile();
        nl2sqlGraph.setMaxIterations(100);
    }

    /**
     * Runs the query1 pipeline and returns only the executed result text, dropping the SQL and
     * table list; assertion, retrieval and retry-exhaustion exceptions propagate to the caller.
     */
    public String nl2sql(String agent, String query) throws Exception {
        SqlResultDo result = query1(agent, query);
        return result.getData();
    }

    /**
     * Fills dto with SQL from the chat model. With both a failed SQL and its error message, it
     * renders the fixer template and takes the raw text of the markdown reply as the new SQL,
     * leaving the table list from the earlier attempt in dto. Otherwise it renders the generator
     * system and user templates and expects a JSON reply with sql and tables fields, the shape
     * shown in defaultSqlDemo.
     */
    private SqlResultDo generateSql(SqlResultDo dto, Map<String, Object> params, String originSql, String errorMsg) {
        // If only one of the two is non-null, for example after an exception with a null message,
        // the fresh-generation branch runs again instead of the fixer.
        if (null != errorMsg && null != originSql) {
            // These keys stay in params, which is shared across retries, so each later repair
            // overwrites them with the newest failure.
            params.put("error_sql", originSql);
            params.put("error_message", errorMsg);
            String user = PromptConstant.getSqlErrorFixerPromptTemplate().render(params);
            String content = aiChatService.getOrCreateChatClient(null)
                    .prompt()
                    .user(user)
                    .tools(new TimeTool())
                    .call()
                    .content();
            String sql = MarkdownParser.extractRawText(content);
            dto.setSql(sql);
            log.info("nl2sqlFix: {} =>{} ", params.get("question"), sql);
        } else {
            String system = PromptConstant.sql_generator_system().render(params);
            String user = PromptConstant.sql_generator_user().render(params);
            String content = aiChatService.getOrCreateChatClient(null)
                    .prompt()
                    .system(system)
                    .user(user)
                    .tools(new TimeTool())
                    .call()
                    .content();
            log.info("nl2sql: {} =>{} ", params.get("question"), content);
            // A reply that is not valid JSON makes parseObject throw here, which is outside the
            // try block of innerGenerateAndExecute, so such a failure is not retried.
            SqlResultDo generated = JSON.parseObject(content, SqlResultDo.class);
            dto.setSql(generated.getSql());
            dto.setTables(generated.getTables());
        }
        return dto;
    }

    public String executeSql(String agent, String sql) throws Exception {
        return sqlExecutorService.executeSql(agent, sql);
    }

    /**
     * Starts with three attempts and no prior error; the result object is filled in place by each
     * attempt and returned, or a RuntimeException escapes once attempts run out.
     */
    public SqlResultDo generateAndExecute(String agent, Map<String, Object> params) {
        SqlResultDo result = new SqlResultDo();
        innerGenerateAndExecute(result, agent, params, new AtomicInteger(3), null, null);
        return result;
    }

    /**
     * Validates both inputs and the agent's config, then retrieves evidence documents and, from
     * evidence plus question, candidate tables via vector search on table entries. Spring Assert
     * throws IllegalArgumentException for a null input, a missing config, or an empty table list.
     */
    public SqlResultDo query1(String agent, String query) throws Exception {
        Assert.notNull(agent, "agent is null");
        Assert.notNull(query, "query is null");

        DbConfig dbConfig = sqlAsistantService.getDbConfig(agent);
        Assert.notNull(dbConfig, "dbConfig is null");

        List<Document> evidences = sqlAsistantService.evidences(agent, query);
        log.info("retrieve evidences:" + evidences.size());
        String evidencesStr = PromptUtil.formatDocuments(evidences);

        List<TableInfo> schemas = sqlAsistantService.tables(agent, query, evidences);
        Assert.notEmpty(schemas, "no table info found by query: " + query);
        // Table codes are joined only for the log line below.
        String tableNames = String.join(",", schemas.stream().map(KnowledgeBase::getCode).toList());
        log.info("retrieve tables:" + schemas.size() + " :" + tableNames);
        String schemaStr = Nl2SqlUtils.formatTablePrompt(schemas);

        // Keys are passed unchanged to the templates rendered in generateSql; "question" is also
        // read there for logging, and "schema_info" is copied onto the result after a successful
        // execution.
        Map<String, Object> params = new HashMap<>();
        params.put("dialect", dbConfig.getDialectType());
        params.put("question", query);
        params.put("schema_info", schemaStr);
        params.put("evidence", evidencesStr);
        params.put("eg", defaultSqlDemo);

        return generateAndExecute(agent, params);
    }

    /**
     * Identical to query1 except that tables come from tables2, where the chat model picks table
     * codes from up to 100 table summaries.
     */
    public SqlResultDo query2(String agent, String query) throws Exception {
        Assert.notNull(agent, "agent is null");
        Assert.notNull(query, "query is null");

        DbConfig dbConfig = sqlAsistantService.getDbConfig(agent);
        Assert.notNull(dbConfig, "dbConfig is null");

        List<Document> evidences = sqlAsistantService.evidences(agent, query);
        log.info("retrieve evidences:" + evidences.size());
        String evidencesStr = PromptUtil.formatDocuments(evidences);

        List<TableInfo> schemas = sqlAsistantService.tables2(agent, query, evidences);
        Assert.notEmpty(schemas, "no table info found by query: " + query);
        String tableNames = String.join(",", schemas.stream().map(KnowledgeBase::getCode).toList());
        log.info("retrieve tables:" + schemas.size() + " :" + tableNames);
        String schemaStr = Nl2SqlUtils.formatTablePrompt(schemas);

        Map<String, Object> params = new HashMap<>();
        params.put("dialect", dbConfig.getDialectType());
        params.put("question", query);
        params.put("schema_info", schemaStr);
        params.put("evidence", evidencesStr);
        params.put("eg", defaultSqlDemo);

        return generateAndExecute(agent, params);
    }

    /**
     * Trace with a starting counter of 3: calls see 3, 2 and 1 and proceed, and a fourth call sees
     * 0 and throws with the last error text. Each execution failure recurses with the failing SQL
     * and its message, so the next attempt uses the fixer prompt. The final RuntimeException
     * propagates out through every enclosing catch block, since it is thrown inside the recursive
     * call.
     */
    private SqlResultDo innerGenerateAndExecute(SqlResultDo dto, String agent, Map<String, Object> params, AtomicInteger counter, String originSql, String errorMsg) {
        // counter holds the remaining attempts; on failure the error is fed back to the model
        if (counter.getAndDecrement() <= 0) {
            throw new RuntimeException("超过最大执行次数,生成sql并执行失败:" + errorMsg);
        }

        generateSql(dto, params, originSql, errorMsg);
        String sql = dto.getSql();

        try {
            // Only execution failures are caught; the schema text is recorded on the result only
            // when execution succeeds.
            String result = sqlExecutorService.executeSql(agent, sql);
            dto.setData(result);
            dto.setSchemas((String) params.get("schema_info"));
        } catch (Exception e) {
            // The recursive call mutates the same dto, so its return value is not needed here.
            innerGenerateAndExecute(dto, agent, params, counter, sql, e.getMessage());
        }

        return dto;
    }

    /**
     * Runs the compiled graph once on the given map, printing the thread name and inputs to
     * stdout; an empty final state makes Optional.get throw NoSuchElementException.
     */
    public Map<String, Object> invoke(Map<String, Object> params) throws GraphRunnerException {
        System.out.println(Thread.currentThread().getName() + " running graph " + params);
        Optional<OverAllState> result = nl2sqlGraph.invoke(params);
        return result.get().data();
    }

    public CompiledGraph getNl2sqlGraph() {
        return nl2sqlGraph;
    }

    /**
     * Few-shot examples passed to the prompts as "eg": each pairs a Chinese question with the JSON
     * reply generateSql parses, and all use SQL Server-style functions and bracketed names
     * whatever the dialect parameter says.
     */
    static String defaultSqlDemo = "" +
            "[问题]\n" +
            "查询最近完工的工单\n" +
            "[输出]\n" +
            "{\"sql\":\"SELECT t0.MO_ID AS MO_ID, t0.ITEM_DESCRIPTION AS ITEM_DESCRIPTION, t0.ITEM_SPECIFICATION AS ITEM_SPECIFICATION, t0.BOM_VERSION_TIMES AS BOM_VERSION_TIMES, t0.BOM_DATE AS BOM_DATE, t0.URGENT AS URGENT, t0.STATUS AS STATUS, t0.LOT_MO_FLAG AS LOT_MO_FLAG, t0.PLAN_QTY AS PLAN_QTY, t0.REQ_QTY AS REQ_QTY, t0.COMPLETED_QTY AS COMPLETED_QTY, t0.SCRAP_QTY AS SCRAP_QTY, t0.DESTROYED_QTY AS DESTROYED_QTY, t0.PLAN_START_DATE AS PLAN_START_DATE, t0.PLAN_COMPLETE_DATE AS PLAN_COMPLETE_DATE, t0.ACTUAL_START_DATE AS ACTUAL_START_DATE, t0.ACTUAL_COMPLETE_DATE AS ACTUAL_COMPLETE_DATE FROM MO AS t0 WHERE t0.STATUS = 'Y' and t0.ACTUAL_COMPLETE_DATE >= DATEADD(day, -7, GETDATE()) ORDER BY t0.ACTUAL_COMPLETE_DATE DESC\",\"tables\":[\"MO\"]}\n\n" +
            "[问题]\n" +
            "查看已审核的工单\n" +
            "[输出]\n" +
            "{\"sql\":\"SELECT t0.MO_ID AS MO_ID, t0.ITEM_DESCRIPTION AS ITEM_DESCRIPTION, t0.ITEM_SPECIFICATION AS ITEM_SPECIFICATION, t0.BOM_VERSION_TIMES AS BOM_VERSION_TIMES, t0.BOM_DATE AS BOM_DATE, t0.URGENT AS URGENT, t0.STATUS AS STATUS, t0.LOT_MO_FLAG AS LOT_MO_FLAG, t0.PLAN_QTY AS PLAN_QTY, t0.REQ_QTY AS REQ_QTY, t0.COMPLETED_QTY AS COMPLETED_QTY, t0.SCRAP_QTY AS SCRAP_QTY, t0.DESTROYED_QTY AS DESTROYED_QTY, t0.ApproveStatus AS ApproveStatus, t0.ApproveDate AS ApproveDate, t1.USER_NAME as USER_NAME FROM [MO] AS t0 left join [USER] t1 on t0.ApproveBy=t1.USER_ID WHERE t0.ApproveStatus = 'Y' ORDER BY t0.ApproveStatus DESC\",\"tables\":[\"MO\",\"USER\"]}\n\n" +
            "[问题]\n" +
            "查询23年10月未审核的工单，显示工厂、物料、工艺、项目、数量、状态、来源、部门等，并按工单号和日期排序，以便审批和生产计划管理\n" +
            "[输出]\n" +
            "{\"sql\":\"SELECT t0.MO_ID, t1.PLANT_NAME AS Factory, t0.ITEM_DESCRIPTION AS Material, t9.ROUTING_DES AS Process, t15.PROJECT_NAME AS Project, t0.PLAN_QTY AS Quantity, t0.STATUS AS Status, CASE t0.SOURCE_ID_RTK WHEN 'SUPPLIER' THEN t6.SUPPLIER_NAME WHEN 'WORK_CENTER' THEN t7.WORK_CENTER_NAME END AS Source, t13.ADMIN_UNIT_NAME AS Department, t19.USER_NAME AS Approver FROM MO AS t0 LEFT JOIN PLANT AS t1 ON t0.Owner_Org_ROid = t1.PLANT_ID LEFT JOIN ITEM_ROUTING AS t9 ON t0.ITEM_ROUTING_ID = t9.ITEM_ROUTING_ID LEFT JOIN PROJECT AS t15 ON t0.PROJECT_ID = t15.PROJECT_ID LEFT JOIN SUPPLIER AS t6 ON t0.SOURCE_ID_ROid = t6.SUPPLIER_BUSINESS_ID LEFT JOIN WORK_CENTER AS t7 ON t0.SOURCE_ID_ROid = t7.WORK_CENTER_ID LEFT JOIN ADMIN_UNIT AS t13 ON t0.Owner_Dept = t13.ADMIN_UNIT_ID LEFT JOIN [USER] AS t19 ON t0.ApproveBy = t19.USER_ID WHERE t0.DOC_DATE >= '2023-10-01' AND t0.DOC_DATE <= '2023-10-31' AND t0.ApproveStatus = 'N' ORDER BY t0.DOC_NO ASC, t0.DOC_DATE ASC;\",\"tables\":[\"MO\",\"PLANT\",\"ITEM_ROUTING\",\"PROJECT\",\"SUPPLIER\",\"WORK_CENTER\",\"ADMIN_UNIT\",\"USER\"]}\n\n" +
            "";

    public static void main(String[] args) {
        SqlResultDo result = new SqlResultDo();
        result.setSql("aaaa");
        System.out.println(result.getSql());
    }

}
