/*
 * Runs the athenai jobs in a fixed order against one Spring context, and each test relies on data
 * stored by earlier ones: orders 2 and 3 store and embed the scenarios and tables of agent
 * e10_80_1 that later tests query. freshAgents clears the test agents' vector tables and their
 * table, column and scenario rows before the class and again after it. HTTP jobs carry a chatId
 * header, and the tests read the remembered turns back from chatMemory under that id. Orders 7 to
 * 10 call the services directly.
 */
package com.drarenor.athenai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.AiSearchRequest;
import com.drarenor.athenai.nl2sql.dto.SqlResultDo;
import com.drarenor.athenai.nl2sql.entity.SchemaInfo;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.nl2sql.povo.InitSchemaDto;
import com.drarenor.athenai.nl2sql.service.ColumnInfoService;
import com.drarenor.athenai.nl2sql.service.Nl2SqlService;
import com.drarenor.athenai.nl2sql.service.SchemaInfoService;
import com.drarenor.athenai.nl2sql.service.TableInfoService;
import com.drarenor.athenai.nl2sql2.controller.AgentScenarioTestController;
import com.drarenor.athenai.nl2sql2.dto.E10Table;
import com.drarenor.athenai.nl2sql2.service.SchemaService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Year;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.document.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The athenai jobs in the order a user runs them: the test endpoints, scenarios, tables, NL2SQL,
 * the scenario graph and the chat; then the NL2SQL services and their error paths.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScenarioJobsTest extends DashscopeProgramTest {

    /**
     * Agent code; the SELECTs below also use it as the name of its vector table, and with
     * "_scenario" appended as the name of its scenario vector table.
     */
    static final String AGENT = "e10_80_1";

    /**
     * The five table codes addTables must store for AGENT and initTables must embed once per
     * vectorType; the tests compare them as sets, so order and duplicates don't matter.
     */
    static final Set<String> E10_TABLES = Set.of("ITEM", "USER", "PLANT", "ADMIN_UNIT", "MO");

    @Autowired
    AiEmbeddingService aiEmbeddingService;

    @Autowired
    TableInfoService tableInfoService;

    @Autowired
    ColumnInfoService columnInfoService;

    @Autowired
    SchemaService schemaService;

    @Autowired
    SchemaInfoService schemaInfoService;

    @Autowired
    Nl2SqlService nl2SqlService;

    @Autowired
    ChatMemory chatMemory;

    /**
     * Runs before any test, so the exact counts checked later (6 scenarios, 20 columns, 1 summary
     * row) hold even when a previous run left data behind.
     */
    @BeforeAll
    static void freshAgents(@Autowired JdbcTemplate jdbc) throws Exception {
        // agent01 and empty_agent lose only their vector tables here; no schema info rows are
        // deleted, which is why nl2sqlErrorPaths saves the empty_agent schema only when none
        // exists.
        dropVectorTables(jdbc, "agent01", AGENT, AGENT + "_scenario", "schema_test", "summary_test", "empty_agent");
        for (String table : List.of("t_table_info", "t_column_info", "agt_agent_scenario")) {
            // Only the three agent values are bound parameters; the table name is joined in from
            // the fixed list above.
            jdbc.update("DELETE FROM " + table + " WHERE agent IN (?, ?, ?)", AGENT, "schema_test", "summary_test");
        }
        // the table definitions file the addTables handler reads, under its literal name
        Files.copy(Path.of("../stubs/e10/e10-etl.txt"), Path.of("D:\\test\\e10-etl.txt"), StandardCopyOption.REPLACE_EXISTING);
    }

    /** A later addScenario by hand would otherwise store every scenario twice (README, known behaviour). */
    @AfterAll
    static void leaveNoAgents(@Autowired JdbcTemplate jdbc) throws Exception {
        // Repeats the whole setup, including the file copy, so the database after the class looks
        // as it did before it.
        freshAgents(jdbc);
    }

    /**
     * Sends the body as UTF-8 plain text so the Chinese question arrives intact; the chatId header
     * is the key the tests later pass to chatMemory.get.
     */
    String post(String path, String body, String chatId) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType(MediaType.TEXT_PLAIN, java.nio.charset.StandardCharsets.UTF_8));
        headers.set("chatId", chatId);
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Counts the data rows of a markdown table as all lines minus the header and separator lines.
     * For example, "| A |\n| --- |\n| 1 |\n| 2 |\n" splits into 4 lines because split drops the
     * trailing empty string, giving 2. A one-line text gives -1, so "> 0" means at least one data
     * row.
     */
    static int rows(String markdown) {
        return markdown.split("\n").length - 2;
    }

    @Test
    @Order(1)
    void testEndpointsChatStreamAndKnowledge() {
        assertEquals("ok", rest.postForObject("/testcomp/test", Map.of("text", "hi"), String.class));
        assertEquals(PlatformTest.JOKE, rest.getForObject("/testcomp/test01?query={q}", String.class, "Tell me a joke"));
        // The streamed answer arrives as server-sent events whose pieces may split words, so the
        // check drops every "data:" prefix and all whitespace before looking for the question's
        // words run together.
        String stream = rest.getForObject("/testcomp/test02?query={q}", String.class, "流式 回答 测试");
        assertTrue(stream.startsWith("data:"));
        assertTrue(stream.replace("data:", "").replaceAll("\\s", "").contains("流式回答测试"));
        assertEquals("ok", rest.getForObject("/testcomp/addKnowledge", String.class));
        // Depends on addKnowledge just above; only the first hit of the search is checked.
        List<?> found = rest.getForObject("/testcomp/searchKnowledge?query={q}", List.class, "库存表 当前实际可用的库存数量");
        assertTrue(((Map<?, ?>) found.get(0)).get("text").toString().contains("inventories_oms"));
    }

    @Test
    @Order(2)
    void addScenarioStoresAndEmbedsSixScenarios() {
        assertEquals("ok", rest.getForObject("/api/scenario/addScenario", String.class));
        // Both counts are exact because freshAgents emptied the relational table and the vector
        // table first.
        assertEquals(6, jdbc.queryForObject("SELECT count(*) FROM agt_agent_scenario WHERE agent = ?", Integer.class, AGENT));
        assertEquals(6, jdbc.queryForObject("SELECT count(*) FROM " + AGENT + "_scenario", Integer.class));
        List<Document> found = aiEmbeddingService.searchDocuments(AGENT + "_scenario", "制令工单查询");
        // The top similarity hit for the question must carry this scenario code in its metadata.
        assertEquals("e1030202query_zhiling", found.get(0).getMetadata().get("code"));
    }

    @Test
    @Order(3)
    void addTablesDescribesEachTableAndInitTablesEmbedsThem() {
        // Reads the definitions file that freshAgents copied into place, so this test fails if
        // that copy fails.
        assertEquals("ok", rest.getForObject("/api/scenario/addTables", String.class));
        assertEquals(E10_TABLES, new HashSet<>(tableInfoService.findCodeByAgent(AGENT)));
        TableInfo mo = tableInfoService.findByCode("MO", AGENT);
        assertEquals("MO表,记录工单的信息,用于工单的查询和管理.", mo.getDescription());
        assertTrue(mo.getForeignKey().contains("MO.ITEM_ID=ITEM.ITEM_ID"));
        // The custom field UDF001 must be kept out of the prompt stored for MO.
        assertFalse(mo.getPrompt().contains("UDF001"));

        assertEquals("ok", rest.getForObject("/api/scenario/initTables", String.class));
        // initTables must write each of the five tables twice, once as "table" and once as
        // "tableSummary", told apart by the vectorType in the metadata JSON.
        for (String vectorType : List.of("table", "tableSummary")) {
            List<String> names = jdbc.queryForList("SELECT metadata->>'name' FROM " + AGENT + " WHERE metadata->>'vectorType' = ?",
                    String.class, vectorType);
            assertEquals(E10_TABLES, new HashSet<>(names));
        }
        AiSearchRequest request = new AiSearchRequest();
        request.setAgent(AGENT);
        request.setQuery("工单");
        // Restricts the search to summary vectors, so the top hit names a table code rather than a
        // chunk of a full table prompt.
        request.setFilterExpression("vectorType == 'tableSummary'");
        assertEquals("MO", aiEmbeddingService.searchDocuments(request).get(0).getMetadata().get("name"));
    }

    @Test
    @Order(4)
    void scenarioQueryRunsSqlAndFixesAFailingOne() {
        SqlResultDo result = rest.getForObject("/api/scenario/test01?query={q}", SqlResultDo.class, "查询已审核的工单");
        assertEquals(List.of("MO"), result.getTables());
        assertTrue(rows(result.getData()) > 0, result.getData());

        // For this question only the SQL finally returned is checked: it must not contain
        // NO_SUCH_FIELD and must still return rows.
        SqlResultDo fixed = rest.getForObject("/api/scenario/test01?query={q}", SqlResultDo.class, "查询工单字段出错");
        assertFalse(fixed.getSql().contains("NO_SUCH_FIELD"));
        assertTrue(rows(fixed.getData()) > 0);
    }

    @Test
    @Order(5)
    void scenarioGraphThroughAScenarioAndThroughTheGeneralNode() {
        String matched = post("/api/scenario/chat1", "工单查询", "graph-scenario");
        // The graph's scenario path must answer with a markdown table whose first column header is
        // MO_ID.
        assertTrue(matched.startsWith("| MO_ID |") && rows(matched) > 0, matched);
        List<Message> memory = chatMemory.get("graph-scenario");
        // Memory holds the user turn first and the answer second, under the chatId sent with the
        // request.
        assertEquals("工单查询", memory.get(0).getText());
        assertEquals(matched, memory.get(1).getText());

        HttpHeaders headers = new HttpHeaders();
        headers.set("chatId", "graph-general");
        // test02 takes a JSON map whose conversation id matches the chatId header, so the
        // remembered turns can be read back under "graph-general".
        Map<String, Object> param = Map.of("agent", AGENT, "query", "今天天气怎么样", "chat_memory_conversation_id", "graph-general");
        String general = rest.postForObject("/api/scenario/test02", new HttpEntity<>(param, headers), String.class);
        // Even the general node's answer to a weather question is expected to be a markdown table
        // with at least one row.
        assertTrue(rows(general) > 0, general);
        memory = chatMemory.get("graph-general");
        assertEquals("今天天气怎么样", memory.get(0).getText());
        assertEquals(general, memory.get(1).getText());
    }

    @Test
    @Order(6)
    void chatUsesTheTimeAndNl2sqlToolsAndRemembersByChatId() {
        String time = post("/api/scenario/chat", "现在几点了", "chat-tools");
        // The answer must contain the current year as read by the test JVM's clock.
        assertTrue(time.contains(Year.now().toString()), time);
        String data = post("/api/scenario/chat", "查询工单", "chat-tools");
        // The nl2sql tool result comes back as the chat answer, which here is SqlResultDo JSON
        // parsed with fastjson.
        SqlResultDo result = JSON.parseObject(data, SqlResultDo.class);
        assertEquals(List.of("MO"), result.getTables());
        assertTrue(rows(result.getData()) > 0, data);
        List<Message> memory = chatMemory.get("chat-tools");
        // Four entries, two user turns and two answers, so tool calls and tool results are not
        // kept in memory; the user turns sit at 0 and 2.
        assertEquals(4, memory.size());
        assertEquals("现在几点了", memory.get(0).getText());
        assertEquals("查询工单", memory.get(2).getText());
    }

    @Test
    @Order(7)
    void nl2sqlServicePicksTablesAndRunsTheirSql() throws Exception {
        assertTrue(rows(nl2SqlService.nl2sql(AGENT, "查询工单")) > 0);
        // query2 chooses its tables from the table summaries that initTables embedded in order 3.
        SqlResultDo fromSummaries = nl2SqlService.query2(AGENT, "查询工单");
        assertEquals(List.of("MO"), fromSummaries.getTables());
        assertTrue(rows(fromSummaries.getData()) > 0);
        String orders = nl2SqlService.executeSql(AGENT, "SELECT DOC_NO, STATUS FROM MO ORDER BY DOC_NO");
        // executeSql returns a markdown table whose every line ends in "\n": a header, a
        // separator, then one line per row, so rows(orders) is 5 - 2 = 3.
        assertEquals("| DOC_NO | STATUS |\n| --- | --- |\n| MO2023100001 | Y |\n| MO2023100002 | N |\n| MO2023110001 | N |\n", orders);
    }

    @Test
    @Order(8)
    void schemaWithColumnsIsSavedAndEmbedded() {
        E10Table mo = AgentScenarioTestController.loadE10Tables().stream().filter(t -> t.getTableName().equals("MO")).findFirst().orElseThrow();
        schemaService.saveSchema2("schema_test", mo);
        // Saving the same table a second time must not duplicate its columns: MO must still have
        // exactly 20.
        schemaService.saveSchema2("schema_test", mo);
        assertEquals(20, columnInfoService.findByTableCode("MO", "schema_test").size());
        assertEquals("ITEM.ITEM_ID", columnInfoService.findByCode("ITEM_ID", "schema_test").getForeignKey());

        InitSchemaDto dto = new InitSchemaDto();
        dto.setAgent("schema_test");
        schemaService.initSchema2(dto);
        // the key, the custom field and the five foreign keys are left out
        assertEquals(13, jdbc.queryForObject("SELECT count(*) FROM schema_test WHERE metadata->>'vectorType' = 'column'"
                + " AND metadata->>'tableName' = 'MO'", Integer.class));
        AiSearchRequest request = new AiSearchRequest();
        request.setAgent("schema_test");
        request.setQuery("审核状态");
        request.setFilterExpression("vectorType == 'column'");
        // With the search limited to column vectors, the top hit for an approval-status question
        // must be the ApproveStatus column.
        assertEquals("ApproveStatus", aiEmbeddingService.searchDocuments(request).get(0).getMetadata().get("name"));
    }

    @Test
    @Order(9)
    void longTablePromptsAreSplitOrReducedToKeywords() {
        StringBuilder prompt = new StringBuilder("**工单**\n表名:MO\n");
        // Builds a prompt of two header lines and 400 column rows, long enough that addTable must
        // store it as several vectors.
        for (int i = 0; i < 400; i++) {
            prompt.append("| COL_").append(i).append(" | 字段说明").append(i).append(" | nvarchar |\n");
        }
        TableInfo table = new TableInfo();
        table.setCode("MO");
        table.setName("工单");
        table.setPrompt(prompt.toString());
        tableInfoService.addTable("summary_test", table, null);
        // getVectorId holds a comma-separated list of vector ids, one per stored chunk.
        String[] chunks = tableInfoService.findByCode("MO", "summary_test").getVectorId().split(",");
        assertTrue(chunks.length > 1);

        table.setId(null);
        // addTableSummary replaces the chunks with a single keyword vector: the record keeps one
        // id and the summary_test vector table ends with exactly one row.
        tableInfoService.addTableSummary("summary_test", table);
        TableInfo stored = tableInfoService.findByCode("MO", "summary_test");
        assertEquals(1, stored.getVectorId().split(",").length);
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM summary_test", Integer.class));
        assertEquals("关键字: **工单**", aiEmbeddingService.searchDocuments("summary_test", "工单").get(0).getText());
    }

    @Test
    @Order(10)
    void nl2sqlErrorPaths() {
        // An agent with no database configuration must be rejected before any SQL is made.
        IllegalArgumentException noDatabase = assertThrows(IllegalArgumentException.class,
                () -> nl2SqlService.nl2sql("no_such_agent", "查询工单"));
        assertEquals("dbConfig is null", noDatabase.getMessage());

        // Saves the schema only when none exists, because freshAgents does not delete schema info
        // and each run would otherwise add another row for empty_agent.
        if (schemaInfoService.getSchemaInfoByAgent("empty_agent") == null) {
            SchemaInfo schema = new SchemaInfo();
            schema.setAgent("empty_agent");
            schema.setUrl("jdbc:mariadb://127.0.0.1:3306/e10");
            schemaInfoService.save(schema);
        }
        // empty_agent has a database URL but no stored tables, so nl2sql must fail with "没有找到表".
        RuntimeException noTable = assertThrows(RuntimeException.class, () -> nl2SqlService.nl2sql("empty_agent", "查询工单"));
        assertEquals("没有找到表", noTable.getMessage());

        // For this question nl2sql must give up with a message starting "超过最大执行次数" instead of
        // returning a result.
        RuntimeException failing = assertThrows(RuntimeException.class, () -> nl2SqlService.nl2sql(AGENT, "查询工单永远失败"));
        assertTrue(failing.getMessage().startsWith("超过最大执行次数"), failing.getMessage());
    }
}
