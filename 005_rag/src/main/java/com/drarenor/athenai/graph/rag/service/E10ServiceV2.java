/*
 * Turns a natural-language question into SQL for a configured module, runs it and returns the rows
 * as a Markdown table. query first asks the model whether the question follows on from the chat's
 * last saved turn. doGenerateSql then has the model pick a table and searches the SQL-example
 * vector store, filtered to that table. It either reuses a near-identical example, prompts the
 * coder model with the example, or prompts it with table metadata alone. If the database rejects
 * the SQL, the error goes back to the model once for a corrected query, and a GenerateSqlStatus
 * carries the question, table, metadata, SQL and error between these steps.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.HistoryDao;
import com.drarenor.athenai.graph.rag.dao.RoleEntityDao;
import com.drarenor.athenai.graph.rag.dto.GenerateSqlStatus;
import com.drarenor.athenai.graph.rag.entity.ChatHistory;
import com.drarenor.athenai.graph.rag.entity.History;
import com.drarenor.athenai.graph.rag.entity.ModuleEntity;
import com.drarenor.athenai.graph.rag.entity.MutiTurnResult;
import com.drarenor.athenai.graph.rag.utils.TablePrinter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class E10ServiceV2 {

    Logger log = LoggerFactory.getLogger(E10ServiceV2.class);
    /**
     * Module used by the overloads that take no module code; it lives on the service bean, so
     * changeModuleCode alters it for every later caller, not just one request.
     */
    private String currentModuleCode = "MO";

    /**
     * Vector distance below which a stored example is reused verbatim without asking the model;
     * e.g. 0.03 reuses it, while 0.2 sends it to the model as an example.
     */
    final static Float ALMOST_SIMILARITY_DISTANCE = 0.05f;
    /**
     * Minimum similarity a stored example must reach before the search in getExample returns it at
     * all.
     */
    final static Float similarityThreshold = 0.6f;

    @Autowired
    private RoleEntityDao roleEntityDao;

    @Autowired
    private HistoryDao historyDao;

    @Autowired
    private ChatHistoryService chatHistoryService;


    @Value("classpath:prompts/tp_ask_for_entity.txt")
    private Resource askForEntityPrompt;

    @Value("classpath:prompts/tp_cut_tablemeta.txt")
    private Resource cutTableMetaPrompt;

    @Value("classpath:prompts/tp_ask_for_sql.txt")
    private Resource askForSqlPrompt;

    @Value("classpath:prompts/tp_ask_for_sql_again.txt")
    private Resource askForSqlAgainPrompt;

    @Value("classpath:prompts/tp_ask_for_sql_with_example.txt")
    private Resource askForSqlPromptWithExample;

    @Value("classpath:prompts/tp_muti_turn.txt")
    private Resource mutiTurnPrompt;

    @Autowired
    @Qualifier("openAiChatClient")
    private ChatClient chatClient;

    @Autowired
    @Qualifier("coderChatClient")
    ChatClient coderChatClient;

    @Autowired
    E10DbService e10DbService;

    @Autowired
    @Qualifier("sqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;


    @Autowired
    ModuleService moduleService;

    @Autowired
    TableMetaService tableMetaService;



    /**
     * Answers one chat turn end to end. When the follow-up check returns a result flagged as
     * follow-up, that text is returned with no SQL run and nothing saved; otherwise the returned
     * follow-up question replaces the user's text before generation.
     */
    public String query(String chatid, String query) {
        GenerateSqlStatus status = new GenerateSqlStatus(chatid, query);
        //get true query
        MutiTurnResult multiTurnResult = askLLMIfNeedNewQuery(chatid, query);
        if(multiTurnResult != null) {
            if(multiTurnResult.getFollowUp()) {
                return multiTurnResult.getResult();
            }
            else {
                status.setQuery(multiTurnResult.getFollowUpQuestion());
            }
        }
        //generate sql
        String sql =  doGenerateSql(status);

        List<Map<String, Object>> e10Result = new ArrayList<>();
        String printResult = "";
        // Any failure of the first query triggers exactly one regeneration using the database's
        // error message; an exception from the retried query is not caught, so the method exits
        // without saving chat history.
        try {
            e10Result = e10DbService.query(sql);
        }catch (Exception e) {
            printResult = e.getMessage();
            status.setError(e.getMessage());
            //重试一遍
            String reTrySql = askLLM4SqlAgain(status);
            log.info("重试生成的SQL：\n" + reTrySql);
            status.setReTrySql(reTrySql);
            e10Result = e10DbService.query(reTrySql);
        }

        printResult = TablePrinter.printMarkdownTable(e10Result);
        status.setResultDataString(printResult);

        //save query result
        chatHistoryService.add(status);

        return printResult;
    }

    /**
     * Builds a fresh status for an explicit module and returns it with SQL, metadata and
     * generation route filled in, without executing the SQL.
     */
    public GenerateSqlStatus generateSql(String moduleCode, String query) {
        GenerateSqlStatus status = new GenerateSqlStatus(query);
        doGenerateSql(moduleCode, status);
        return status;
    }

    public GenerateSqlStatus generateSql(String query) {
        log.info("module:" + currentModuleCode + ",query:" + query);
        return generateSql(currentModuleCode, query);
    }

    public String doGenerateSql(GenerateSqlStatus status) {
        return doGenerateSql(currentModuleCode, status);
    }

    /**
     * Core generation step shared by query and generateSql; the module is recorded on the status
     * before getExample because entity lookup reads the module from the status.
     */
    public String doGenerateSql(String moduleCode, GenerateSqlStatus status) {
        String query = status.getQuery();
        status.setModuleCode(moduleCode);

        Document doc = getExample(status);
        status.setExampleDoc(doc);
        String sql = "";
        if (doc == null) {
            log.info("直接从大模型生成SQL");
            sql = generateSqlByLLM(status);
            status.addSqlGenerateWay("大模型(LLM)");
        } else {
            status.addSqlGenerateWay("向量知识库");
            // Relies on the search having put the distance into the metadata as a Float.
            Float distance = (Float) doc.getMetadata().get("distance");
            if (distance < ALMOST_SIMILARITY_DISTANCE) {
                log.info(distance + " 直接使用样例SQL");
                //直接用这个SQl
                sql = doc.getMetadata().get("example").toString();
                // A reused example skips generateSqlByLLM, so table metadata is loaded here from
                // the example's main table, which keeps the retry prompt supplied.
                status.setTableMeta(tableMetaService.getTableMetaWithSubAndFkTable(doc.getMetadata().get("mainTable").toString()));
            } else {
                log.info("从向量知识库中的SQL样例来生成SQL");
                sql = generateSqlByExample(status);
                status.addSqlGenerateWay("大模型(LLM)");
            }
        }
        status.setSql(sql);
        //save sql to history
        historyDao.insert(new History(query, sql, 1, 0));
        return sql;
    }

    /**
     * 使用大模型生成SQL
     * @param status
     * @return
     */
    private String generateSqlByLLM(GenerateSqlStatus status) {
        String query = status.getQuery();
        log.info("用户问题（query）: " + query);

        // Asks the model for the table again, since getExample already did so on this status; the
        // answer also refreshes the field codes and names on the status.
        String entity = getEntityCodeFromLLM(status);
        // With no matching entity, a one-row query carries the message instead of real SQL; single
        // quotes are doubled so the message stays a valid SQL literal, e.g. it's becomes it''s.
        if("".equals(entity)) {//没有找到相关实体
            String msg = "模块：" + status.getModuleCode() + " 下未找到该问句所对应的实体，请检查模块配置！";
            return "select '" + msg.replace("'", "''") + "' as msg";
        }
        //字段信息暂未用于裁剪表结构
        status.getFiledCodes();
        status.getFiledNames();
        // Metadata covers the chosen table plus its sub tables and foreign-key tables and is
        // passed on uncut.
        String tableMetaStr = tableMetaService.getTableMetaWithSubAndFkTable(entity);
        String cutTableMeta = tableMetaStr;
        log.info("从大模型中分析出表结构（tableMeta）:\n " +cutTableMeta);
        //ASK LLM FOR SQL
        String sql = askLLM4Sql(cutTableMeta, query);
        log.info("从大模型中生成SQL：\n" + sql);
        //return
        status.setTableMeta(cutTableMeta);
        return sql;
    }

    /**
     * Returns the entity code the model picks for the status's module and question. It returns an
     * empty string when the module has no entities or the model answers with the no-related-table
     * marker. The answer is used exactly as returned, so it matches a module entity only when
     * identical.
     */
    public String getEntityCodeFromLLM(GenerateSqlStatus status) {
        String moduleCode = status.getModuleCode();
        String query = status.getQuery();
        //get entity(talbe) name
        List<ModuleEntity> entities = moduleService.getModuleByCode(moduleCode).getModuleEntitys();
        log.info("从模块: " + moduleCode + ", 查出关联实体（entity）: "
                + entities.stream().map(ModuleEntity::getEntityCode).collect(Collectors.joining(",")));
        if (entities.size() == 0) {
            return "";
        }
        String entity = getEntity(entities, query);
        log.info("query:" + query + ", 从大模型中分析出关联实体（entity）: " + entity);
        if(entity.equals("无相关表")) {
            return "";
        }
        String filedCodes = "";
        String filedNames = "";
        // Copies the chosen entity's field codes and names onto the status, turning null into
        // empty; if the answer matches no entity, both stay empty.
        for (ModuleEntity e : entities) {
            if (e.getEntityCode().equals(entity)) {
                filedCodes = e.getFiledCodes() == null ? "" : e.getFiledCodes();
                filedNames = e.getFiledNames() == null ? "" : e.getFiledNames();
                break;
            }
        }
        status.setFiledCodes(filedCodes);
        status.setFiledNames(filedNames);
        return entity;
    }

    /**
     * Find similar example sql from vector store
     * @param status
     * @return
     */
    public Document getExample(GenerateSqlStatus status) {
        String query = status.getQuery();
        log.info("从向量知识库中搜索样例SQL，用户query：" + query);
        //get main table
        String mainTable = getEntityCodeFromLLM(status);
        log.info("大模型分析主表：" + mainTable);

        // Returns at most three documents at or above the similarity threshold.
        List<Document> exampleDocs = pgVectorStore.similaritySearch(
                SearchRequest.builder()
                        .query(query)
                        .topK(3)
                        .similarityThreshold(similarityThreshold)
                        .filterExpression("mainTable == '" + mainTable + "'")
                        .build()
        );
        for(Document doc : exampleDocs) {
            log.info("向量知识库中搜索到的样例SQL：" + doc.getText() + "; 相似度：" + doc.getMetadata().get("distance"));
        }
        log.info("从向量知识库中搜索到的样例SQL个数：" + exampleDocs.size());
        Document doc = null;
        // Only the first returned document is used; with no hits the null return sends
        // doGenerateSql down the metadata-only route.
        if (exampleDocs.size() > 0) {
            doc = exampleDocs.get(0);
            log.info("从向量知识库中搜索到的样例SQL：" + doc.getText());
            log.info("相似度：" + doc.getMetadata().get("distance") + " 标尺：相似【" + similarityThreshold + "】，全等【<" + ALMOST_SIMILARITY_DISTANCE + "】");
        }
        return doc;
    }

    public String getEntity(List<ModuleEntity> entities, String query) {
        //change to entity format: {entity_name:xxx,entity_code:yyy,term:'zzz'}
        String tables = entities.stream()
                .map(r -> "{entity_name:" + r.getEntityName() + ",entity_code:" + r.getEntityCode() + ",term:'" + r.getTerm() + "'}")
                .collect(Collectors.joining(","));

        return askLLM4Entity(tables, query);
    }



    /**
     * Fills the entity prompt with the serialized entity list and the question and returns the
     * general chat model's raw text answer.
     */
    public String askLLM4Entity(String tables, String query) {
        Map<String, Object> variables = Map.of("tables", tables, "query", query);
        Prompt prompt = createPrompt(askForEntityPrompt, variables);
        return chatClient.prompt(prompt).call().content();
    }

    /**
     * 让大模型根据字段信息裁剪表结构
     * @param filed_codes
     * @param filed_names
     * @param tableMeta
     * @param query
     * @return
     */
    public String askLLM4CutTableMeta(String filed_codes, String filed_names, String tableMeta, String query) {
        // Map.of rejects null values, so all four arguments must be non-null.
        Map<String, Object> variables = Map.of("filed_codes", filed_codes, "filed_names", filed_names, "tableMeta", tableMeta, "query", query);
        Prompt prompt = createPrompt(cutTableMetaPrompt, variables);
        return chatClient.prompt(prompt).call().content();
    }

    public String askLLM4Sql(String tableMeta, String query) {
        // The current Shanghai time in yyyy-MM-dd HH:mm:ss form is passed as currentTime so the
        // template can include the present moment.
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> variables = Map.of("tableMeta", tableMeta, "query", query, "currentTime", currentTime);
        Prompt prompt = createPrompt(askForSqlPrompt, variables);
        System.out.println("生成sql的prompt:\n" + prompt.getContents());
        // SQL generation goes to the coder chat client, while table selection uses the general
        // one.
        return coderChatClient.prompt(prompt).call().content();
    }

    private String generateSqlByExample(GenerateSqlStatus status) {
        Prompt prompt = getPromptWithExample(status);
        log.info("生成sql的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().content();
    }


    /**
     * Needs the example document already set on the status, which doGenerateSql does first;
     * metadata comes from the example's main table, not from the model's table choice.
     */
    private Prompt getPromptWithExample(GenerateSqlStatus status) {


        String query = status.getQuery();
        Document doc = status.getExampleDoc();
        String mainTable = doc.getMetadata().get("mainTable").toString();
        String exampleSql = doc.getMetadata().get("example").toString();
        String exampleQuery = doc.getText();
        //get table meta: 主表及子表+外键表的结构
        String tableMetaStr = tableMetaService.getTableMetaWithSubAndFkTable(mainTable);
        //ask LLM for SQL
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> variables = Map.of("tableMeta", tableMetaStr, "query", query,
                "exampleQuery", exampleQuery, "exampleSql", exampleSql, "currentTime", currentTime);
        Prompt prompt = createPrompt(askForSqlPromptWithExample, variables);
        // Stored on the status so that a failed run can reuse the same metadata in the retry
        // prompt.
        status.setTableMeta(tableMetaStr);
        return prompt;
    }

    /**
     * 在拿到数据库的错误信息后，重试再生成SQL
     * @param status
     * @return
     */
    private String askLLM4SqlAgain(GenerateSqlStatus status) {
        String currentTime = LocalDateTime.now(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Map.of rejects null values, so tableMeta, query, sql and error must all be set on the
        // status before this is called.
        Map<String, Object> variables = Map.of("tableMeta", status.getTableMeta(), "query", status.getQuery(),
                "sql", status.getSql(), "error", status.getError(), "currentTime", currentTime);
        Prompt prompt = createPrompt(askForSqlAgainPrompt, variables);
        System.out.println("生成sql的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().content();
    }

    /**
     * Returns null when the chat has no saved turn, so query proceeds with the user's text.
     * Otherwise the coder model compares the last question and its stored data with the new one,
     * and its reply is mapped onto MutiTurnResult.
     */
    private MutiTurnResult askLLMIfNeedNewQuery(String chatid, String query) {
        ChatHistory chatHistory = chatHistoryService.getLastHistory(chatid);
        if(chatHistory == null) {
            return null; //no prior query, direct query
        }
        Map<String, Object> variables = Map.of("lastUserQuery", chatHistory.getQuery(),
                "resultSummary", chatHistory.getDbData(), "currentQuery", query);
        Prompt prompt = createPrompt(mutiTurnPrompt, variables);
        log.info("多轮问答的prompt:\n" + prompt.getContents());
        return coderChatClient.prompt(prompt).call().entity(MutiTurnResult.class);
    }

    /**
     * 读取promptResource， 生成prompt对象
     * @param promptResource
     * @param variables
     * @return
     */
    private Prompt createPrompt(Resource promptResource, Map<String, Object> variables) {
        String promptString;
        try {
            // The template file is read again on every call as UTF-8; a read failure becomes an
            // unchecked exception that aborts the whole request.
            promptString = promptResource.getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException("Failed to load prompt template", e);
        }
        PromptTemplate promptTemplate = new PromptTemplate(promptString);
        // Placeholders in the template are replaced by key from the variables map.
        return promptTemplate.create(variables);
    }


    /**
     * Sets the default module for all later calls that don't pass one.
     */
    public void changeModuleCode(String moduleCode) {
        this.currentModuleCode = moduleCode;
    }

    public String getCurrentModuleCode() {
        return this.currentModuleCode;
    }

}
