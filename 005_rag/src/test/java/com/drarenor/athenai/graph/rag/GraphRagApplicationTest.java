/*
 * Starts the whole application on a random port and drives it through HTTP and through injected
 * beans. The LLM and Neo4j servers are started before the context, and their addresses go into the
 * properties. Once the context is up, seed.sql is applied and the sql-example table is emptied.
 * Tests run in @Order sequence over one shared database, vector store and graph, so later tests
 * see what earlier ones left. For example, the example added in test 4 is still there when test 5
 * runs.
 */
package com.drarenor.athenai.graph.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.drarenor.athenai.graph.rag.graph.FirstGraphFactory;
import com.drarenor.athenai.graph.rag.service.E10Service;
import com.drarenor.athenai.graph.rag.service.E10ServiceV2;
import com.drarenor.athenai.graph.rag.tools.E10DbTool;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.neo4j.driver.Driver;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import stubs.llm.LlmStub;
import stubs.neo4j.Neo4jStub;

/**
 * The graph-rag jobs through the program, with the LLM and Neo4j stand-ins started here, the ERP
 * database on the MariaDB e10 stand-in, and the module, entity and table-meta rows of seed.sql.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GraphRagApplicationTest {

    /**
     * Saved as an example and then expected back word for word; the seed data holds one MO row
     * with STATUS 'Y', MO2023100001.
     */
    static final String DONE_ORDERS = "SELECT DOC_NO, STATUS FROM MO WHERE STATUS = 'Y'";

    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @Autowired
    E10ServiceV2 e10ServiceV2;

    /**
     * Test 4 writes an example straight into this store instead of going through /gr/saveExample.
     */
    @Autowired
    @Qualifier("sqlExamplePgVectorStore")
    PgVectorStore sqlExamples;

    /**
     * Runs before the context is created, so both servers are listening and both property values
     * are in place when beans read llm.base-url and spring.neo4j.uri.
     */
    @DynamicPropertySource
    static void stubs(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system pick a free port, and the bound port is read back from the
        // address.
        String llm = "http://127.0.0.1:" + LlmStub.start(0).getAddress().getPort();
        int bolt;
        // Binds port 0 only to learn a free port number, then closes the socket so Neo4jStub.start
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            bolt = socket.getLocalPort();
        }
        Neo4jStub.start(bolt);
        // The suppliers capture llm and bolt, which is why bolt is assigned exactly once and stays
        // effectively final.
        registry.add("llm.base-url", () -> llm);
        registry.add("spring.neo4j.uri", () -> "bolt://127.0.0.1:" + bolt);
    }

    @BeforeAll
    static void seed(@Autowired DataSource dataSource, @Autowired JdbcTemplate jdbc) {
        new ResourceDatabasePopulator(new ClassPathResource("seed.sql")).execute(dataSource);
        // Clears examples left by earlier runs, so the row counts in test 2 start from zero.
        jdbc.update("DELETE FROM vector_store_sql_example");
    }

    Map<?, ?> data(String path, Object... args) {
        // The body is read as a raw Map, so the data field is unwrapped and cast by the caller.
        return (Map<?, ?>) rest.getForObject(path, Map.class, args).get("data");
    }

    String post(String path, String chatId, String body) {
        HttpHeaders headers = new HttpHeaders();
        // Sends the body as UTF-8 plain text so the Chinese queries arrive intact. The chatid
        // header groups the turns into one conversation, and modulecode is fixed to e10302.
        headers.setContentType(new MediaType(MediaType.TEXT_PLAIN, java.nio.charset.StandardCharsets.UTF_8));
        headers.set("chatid", chatId);
        headers.set("modulecode", "e10302");
        return rest.postForObject(path, new HttpEntity<>(body, headers), String.class);
    }

    @Test
    @Order(1)
    void domainsModulesRolesAndModels() {
        // The same lookups run under both prefixes, so /gr and /api/v1 must agree on the domain
        // and module lists.
        for (String prefix : List.of("/gr", "/api/v1")) {
            assertEquals(2, rest.getForObject(prefix + "/getDomains", List.class).size());
            List<?> modules = rest.getForObject(prefix + "/getModulesByDomainCode?domainCode=e103", List.class);
            assertEquals(1, modules.size());
            assertEquals("e10302", ((Map<?, ?>) modules.get(0)).get("moduleCode"));
        }
        List<?> entities = (List<?>) data("/gr/getModuleByCode?moduleCode=e10302").get("moduleEntitys");
        assertEquals(2, entities.size());
        // The JSON key is filedCodes, the property's own name, even though the column is filled
        // through setFieldCodes.
        assertEquals("DOC_NO,STATUS", ((Map<?, ?>) entities.get(0)).get("filedCodes"));
        Map<?, ?> module = rest.getForObject("/api/v1/getModuleByCode?moduleCode=e10302", Map.class);
        // /api/v1 returns the module bare, with entitys as the comma list, while /gr wraps it in
        // data with moduleEntitys filled.
        assertEquals("MO, ITEM", module.get("entitys"));
        rest.getForObject("/gr/changeModuleCode?moduleCode=e10303", String.class);
        // The module change is state held by the E10ServiceV2 bean, so it is read back from the
        // bean itself.
        assertEquals("e10303", e10ServiceV2.getCurrentModuleCode());
        assertEquals("hello from backend", rest.getForObject("/gr/test", String.class));
        assertEquals("经理", ((Map<?, ?>) rest.getForObject("/api/v1/getRoles", List.class).get(0)).get("roleName"));
        assertEquals(2, ((List<?>) rest.getForObject("/api/v1/dashscope/getModels", Map.class).get("data")).size());
    }

    @Test
    @Order(2)
    void examplesGenerateSqlIntoTheHistory() {
        rest.postForObject("/gr/saveExample?query={q}&sql={s}", null, String.class, "查询已完工的工单", DONE_ORDERS);
        // One saved example becomes three vector rows that share mainTable MO and the example SQL,
        // and the count checks exactly that.
        assertEquals(3, jdbc.queryForObject("SELECT count(*) FROM vector_store_sql_example WHERE metadata->>'mainTable' = 'MO'"
                + " AND metadata->>'example' = ?", Integer.class, DONE_ORDERS));
        String union = "SELECT DOC_NO FROM MO UNION SELECT ITEM_CODE FROM ITEM";
        rest.postForObject("/gr/saveExample?query={q}&sql={s}", null, String.class, "列出工单号和品号", union);
        // A UNION over MO and ITEM still records MO as mainTable. The update returning 3 shows
        // three rows were stored, and removing them keeps the generateSql calls below from
        // matching them.
        assertEquals(3, jdbc.update("DELETE FROM vector_store_sql_example WHERE metadata->>'mainTable' = 'MO'"
                + " AND metadata->>'example' = ?", union));

        // Three queries cover three paths. The saved query is answered from the vector examples
        // alone, with only the first label. A longer query finds the example and also uses the
        // LLM, with both labels. An unmatched query goes to the LLM only.
        Map<?, ?> same = data("/gr/generateSql?moduleCode=e10302&query={q}", "查询已完工的工单");
        assertEquals(DONE_ORDERS, same.get("sql"));
        assertEquals(List.of("向量知识库"), same.get("sqlGenerateWays"));
        Map<?, ?> close = data("/gr/generateSql?moduleCode=e10302&query={q}", "查询已完工的工单数量");
        assertEquals(DONE_ORDERS, close.get("sql"));
        assertEquals(List.of("向量知识库", "大模型(LLM)"), close.get("sqlGenerateWays"));
        Map<?, ?> none = data("/gr/generateSql?moduleCode=e10302&query={q}", "列出品号信息");
        assertEquals("SELECT * FROM ITEM", none.get("sql"));
        assertEquals(List.of("大模型(LLM)"), none.get("sqlGenerateWays"));

        List<?> history = rest.getForObject("/gr/findHistorySql", List.class);
        // The three generateSql calls leave three history rows, newest first, so the first query
        // sits at index 2.
        assertEquals(3, history.size());
        Map<?, ?> first = (Map<?, ?>) history.get(2);
        assertEquals("查询已完工的工单", first.get("query"));
        rest.getForObject("/gr/increaseUsed?id={id}", String.class, first.get("id"));
        Map<?, ?> used = (Map<?, ?>) rest.getForObject("/gr/findHistorySql", List.class).get(0);
        // increaseUsed moves that row's used count from 1 to 2, and it rises to index 0, so the
        // list ranks by use before recency.
        assertEquals(first.get("id"), used.get("id"));
        assertEquals(2, used.get("used"));

        Map<?, ?> rows = rest.postForObject("/gr/getDataFromE10Db?sql={s}", null, Map.class, DONE_ORDERS);
        assertEquals(List.of(Map.of("DOC_NO", "MO2023100001", "STATUS", "Y")), rows.get("data"));
        Map<?, ?> bad = rest.postForObject("/gr/getDataFromE10Db?sql={s}", null, Map.class, "SELECT nope FROM MO");
        // A bad column comes back as code 1 with the database's error text in the message, not as
        // an HTTP failure.
        assertEquals(1, bad.get("code"));
        assertTrue(bad.get("message").toString().contains("nope"));
    }

    @Test
    @Order(3)
    void chatRetriesAFailingSqlAndFollowsUpOnTheHistory() {
        // The first chat's SQL names a column MO lacks; the reply must still hold rows, while turn
        // 0 keeps the failing SQL as generated_sql.
        String first = post("/api/v1/chat", "chat-1", "查询工单字段出错");
        assertTrue(first.contains("| MO2023100001 |"), first);
        String second = post("/api/v1/chat", "chat-1", "只看已审核的");
        assertTrue(second.contains("| MO2023110001 |"), second);
        List<Map<String, Object>> turns = jdbc.queryForList("SELECT turn, query, generated_sql FROM t_chat_history"
                + " WHERE chatid = 'chat-1' ORDER BY turn");
        assertEquals("SELECT NO_SUCH_FIELD FROM MO", turns.get(0).get("generated_sql"));
        // A follow-up on the same chatid is joined to the earlier query with a comma before new
        // SQL is made.
        assertEquals("查询工单字段出错,只看已审核的", turns.get(1).get("query"));

        // a chat without a module code fails alone; the next chat still works
        HttpHeaders noModule = new HttpHeaders();
        noModule.setContentType(new MediaType(MediaType.TEXT_PLAIN, java.nio.charset.StandardCharsets.UTF_8));
        noModule.set("chatid", "chat-3");
        rest.postForObject("/api/v1/chat", new HttpEntity<>("查询工单", noModule), String.class);
        String stale = "SELECT NO_SUCH_FIELD FROM MO";
        // With this broken SQL saved as an example, chat-2 starts from a failing query and passes
        // only if the retry replaces it. The example is deleted before the assertion, so a failed
        // check does not leave it behind.
        rest.postForObject("/gr/saveExample?query={q}&sql={s}", null, String.class, "查询工单的旧字段", stale);
        String retried = post("/api/v1/chat", "chat-2", "查询工单的旧字段");
        jdbc.update("DELETE FROM vector_store_sql_example WHERE metadata->>'example' = ?", stale);
        assertTrue(retried.contains("| MO2023100001 |"), retried);
    }

    @Test
    @Order(4)
    void chatGraphThroughACaseTheClarifierAndTheIntentNode() {
        sqlExamples.add(List.of(new Document("查询已审核的工单", Map.of("content", "", "tables", "ITEM", "mainTable", "MO",
                "sourceFrom", "query_plan", "example", "SELECT DOC_NO FROM MO WHERE ApproveStatus = 'Y' ORDER BY DOC_NO"))));
        // The exact markdown TablePrinter gives for one DOC_NO column and the two rows the example
        // SQL returns.
        assertEquals("| DOC_NO |\n| --- |\n| MO2023100001 |\n| MO2023110001 |\n", post("/api/v1/chat-graph", "graph-1", "查询已审核的工单"));
        String clarified = post("/api/v1/chat-graph", "graph-2", "统计工厂的产能");
        // A vague query gets a numbered list of rephrasings instead of data, and a greeting gets a
        // fixed reply without SQL.
        assertTrue(clarified.startsWith("您是否想问的是：\n1. 查询统计工厂的产能"), clarified);
        assertEquals("您好,我是ERP数据查询助手,请问要查询什么数据?", post("/api/v1/chat-graph", "graph-3", "你好"));
    }

    @Test
    @Order(5)
    void tablesFromTheDatabaseDescriptionWithAndWithoutRerank() {
        String noRag = rest.getForObject("/e10/qn?query={q}", String.class, "查询工单");
        // /e10/qn answers without retrieval: the reply starts with the SQL and then carries the
        // data.
        assertTrue(noRag.startsWith("sql：\nSELECT * FROM MO\n"), noRag);
        assertTrue(noRag.contains("MO2023110001"));
        String reRanked = rest.getForObject("/e10/qr?query={q}", String.class, "查询已完工的工单");
        assertTrue(reRanked.contains("### 结果：\n| DOC_NO"), reRanked);
    }

    @Test
    @Order(6)
    void graphRagBuildsVectorsAndTheForeignKeyGraph(@Autowired E10Service e10Service, @Autowired Driver driver) {
        // One foreign-key file gives one LOGICAL_FK relation from MO_D to MO and exactly two
        // Column nodes.
        e10Service.buildGraphRag("fk-forward.txt");
        try (var session = driver.session()) {
            assertEquals(1, session.run("MATCH (:Column {tableName: 'MO_D'})-[r:LOGICAL_FK]->(:Column {tableName: 'MO'})"
                    + " RETURN count(r) AS n").single().get("n").asInt());
            assertEquals(2, session.run("MATCH (c:Column) RETURN count(c) AS n").single().get("n").asInt());
        }
        e10Service.buildGraphRag("e10-etl.txt");
        try (var session = driver.session()) {
            // After the second file, five LOGICAL_FK relations exist in total.
            assertEquals(5, session.run("MATCH ()-[r:LOGICAL_FK]->() RETURN count(r) AS n").single().get("n").asInt());
        }
        String answer = rest.getForObject("/e10/q?query={q}", String.class, "查询工单");
        // The answer carries the SQL with a comment naming MO, a --> arrow, and the rows printed
        // as a Java list of maps.
        assertTrue(answer.startsWith("sql：\nSELECT * FROM MO -- MO."), answer);
        assertTrue(answer.contains("-->"));
        assertTrue(answer.contains("SQL查询结果如下：\n[{MO_ID=MO-001"), answer);
    }

    @Test
    @Order(7)
    void dbToolAndCoderGraph(@Autowired E10DbTool tool, @Autowired ChatClient chatClient) throws Exception {
        // The tool returns rows as a JSON array string, in query order.
        assertEquals("[{\"ITEM_CODE\":\"A1001\"},{\"ITEM_CODE\":\"A1002\"}]",
                tool.queryDataFromDb("SELECT ITEM_CODE FROM ITEM WHERE ITEM_CODE < 'A1003' ORDER BY ITEM_CODE"));
        // The coder graph is built outside Spring from the injected ChatClient; its final state
        // holds the generated code and two review comments.
        OverAllState state = FirstGraphFactory.build(chatClient).invoke(Map.of("input", "打印你好")).orElseThrow();
        assertEquals("print(\"打印你好\")", state.value("code", String.class).orElseThrow());
        assertEquals(2, state.value("reviewComments", List.class).orElseThrow().size());
    }
}
