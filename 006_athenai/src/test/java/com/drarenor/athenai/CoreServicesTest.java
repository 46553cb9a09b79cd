/*
 * Checks the services on a running program by their effects in the database. The shared jdbc
 * template counts rows in the vector table named after an agent and reads stored metadata. Agents
 * get codes, knowledge is added, replaced and deleted together with its chunk vectors, and
 * searches honour a metadata filter. The basic service pages, sorts, validates and deletes, and
 * the document readers are fed files written to a temporary directory. Each test uses its own
 * agent name so rows don't mix.
 */
package com.drarenor.athenai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.AiSearchRequest;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.domain.ParamBean;
import com.drarenor.athenai.domain.ResultBean;
import com.drarenor.athenai.entity.AgentInfo;
import com.drarenor.athenai.entity.AgentKnowledge;
import com.drarenor.athenai.service.AgentInfoService;
import com.drarenor.athenai.service.AgentKnowledgeService;
import com.drarenor.athenai.utils.DocumentReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.ai.document.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The core services as the athenai program joins them: agents, knowledge bases, the basic
 * service's paging and the document readers.
 */
class CoreServicesTest extends DashscopeProgramTest {

    /**
     * This is the agent of the knowledge test; vectors() counts rows in the table of this name.
     */
    static final String AGENT = "kb_test";

    /**
     * A second agent keeps the metadata test's two vectors out of AGENT's counts.
     */
    static final String META_AGENT = "kb_meta_test";

    @Autowired
    AgentInfoService agentInfoService;

    @Autowired
    AgentKnowledgeService knowledgeService;

    @Autowired
    AiEmbeddingService aiEmbeddingService;

    /**
     * Runs once before all tests: it drops both vector tables and deletes the knowledge rows of
     * AGENT and page_test, so counts start from zero.
     */
    @BeforeAll
    static void freshAgent(@Autowired JdbcTemplate jdbc) {
        dropVectorTables(jdbc, AGENT, META_AGENT);
        jdbc.update("DELETE FROM agt_agent_knowledge WHERE agent IN (?, ?)", AGENT, "page_test");
    }

    static AgentKnowledge knowledge(String agent, String code, String prompt) {
        AgentKnowledge knowledge = new AgentKnowledge();
        knowledge.setAgent(agent);
        knowledge.setCode(code);
        knowledge.setName(code);
        knowledge.setPrompt(prompt);
        return knowledge;
    }

    int vectors() {
        return jdbc.queryForObject("SELECT count(*) FROM " + AGENT, Integer.class);
    }

    @Test
    void agentGetsASnowflakeCodeAndIsFoundByIt() {
        AgentInfo agent = new AgentInfo();
        agent.setName("ERP助手");
        // addAgent returns the saved agent with its generated code, which must be 15 or more
        // digits.
        String code = agentInfoService.addAgent(agent).getCode();
        assertTrue(code.matches("\\d{15,}"), code);
        assertEquals("ERP助手", agentInfoService.agent(code).getName());
        assertNull(agentInfoService.agent("no-such-code"));
    }

    @Test
    void knowledgeIsSplitReplacedAndDeletedWithItsVectors() {
        // Each repeat is 11 characters (10 plus a newline), so the prompt is 13,200 characters,
        // long enough to be split into several chunks.
        String longPrompt = "工单的完工状态说明。\n".repeat(1200);
        AgentKnowledge added = knowledgeService.addKnowledge(AGENT, knowledge(AGENT, "k1", longPrompt), null);
        // vectorId joins the chunks' vector ids with commas, so its parts count the chunks, and
        // each chunk has a row in the table.
        int chunks = added.getVectorId().split(",").length;
        assertTrue(chunks > 1);
        assertEquals(chunks, vectors());

        // Adding the same code again replaces the entry: the old chunks' vectors go, and the short
        // prompt leaves one.
        knowledgeService.addKnowledge(AGENT, knowledge(AGENT, "k1", "工单的审核规则"), null);
        AgentKnowledge stored = knowledgeService.findByAgentAndCode(AGENT, "k1");
        assertEquals("工单的审核规则", stored.getPrompt());
        assertNotNull(stored.getCreateTime());
        assertEquals(1, vectors());

        // Deleting returns the rows removed and drops the vectors too; a second delete finds
        // nothing and returns 0.
        assertEquals(1, knowledgeService.deleteAgentKnowledge(AGENT, "k1"));
        assertNull(knowledgeService.findByAgentAndCode(AGENT, "k1"));
        assertEquals(0, vectors());
        assertEquals(0, knowledgeService.deleteAgentKnowledge(AGENT, "k1"));
    }

    @Test
    void eachKnowledgeKeepsItsOwnMetadataAndASearchKeepsItsFilter() {
        KnowledgeBase order = knowledge(META_AGENT, "mo", "工单");
        KnowledgeBase item = knowledge(META_AGENT, "item", "品号");
        // Both use vector type t, which the search below asks for.
        order.setVectorType("t");
        item.setVectorType("t");
        // The two documents share one metadata map, yet the query below shows each stored row with
        // its own code.
        aiEmbeddingService.addKnowledges(META_AGENT, List.of(order, item), new HashMap<>(Map.of("category", "erp")));
        // ORDER BY 1 sorts on the selected column, so item comes before mo.
        assertEquals(List.of("item", "mo"), jdbc.queryForList("SELECT metadata->>'code' FROM " + META_AGENT + " ORDER BY 1", String.class));

        AiSearchRequest request = new AiSearchRequest();
        request.setAgent(META_AGENT);
        request.setQuery("工单");
        request.setVectorType("t");
        // The filter keeps only item, even though the query text 工单 is mo's prompt.
        request.setFilterExpression("code == 'item'");
        assertEquals(List.of("item"), aiEmbeddingService.searchDocuments(request).stream().map(d -> d.getMetadata().get("code")).toList());
    }

    @Test
    void basicServiceSavesGetsPagesSortsAndDeletes() {
        // The rows are saved out of code order so the sort has work to do.
        for (String code : List.of("b", "c", "a")) {
            knowledgeService.saveEntity(knowledge("page_test", code, "p"));
        }
        ParamBean<Map<String, Object>> byMap = new ParamBean<>();
        // A list value matches any of its entries, so all three rows count.
        byMap.setValue(Map.of("agent", "page_test", "code", List.of("a", "b", "c")));
        byMap.setPageIndex(1);
        byMap.setPageSize(2);
        byMap.setSortField("code");
        byMap.setSortType("asc");
        // Page 1 of size 2 sorted by code ascending gives a and b, while the total still counts
        // all 3 rows.
        ResultBean page = knowledgeService.queryByMap(byMap);
        assertEquals(3, page.getTotalCount());
        List<?> records = (List<?>) page.getData();
        assertEquals(List.of("a", "b"), records.stream().map(r -> ((AgentKnowledge) r).getCode()).toList());
        ParamBean<Map<String, Object>> unpaged = new ParamBean<>();
        unpaged.setValue(Map.of("agent", "page_test"));
        assertEquals(3, ((List<?>) knowledgeService.queryByMap(unpaged).getData()).size());

        ParamBean<AgentKnowledge> byEntity = new ParamBean<>();
        AgentKnowledge probe = new AgentKnowledge();
        probe.setAgent("page_test");
        byEntity.setValue(probe);
        // Page 2 of size 2 over three rows holds only the third. It is a, so with no sort type the
        // order is descending: c, b, then a.
        byEntity.setPageIndex(2);
        byEntity.setPageSize(2);
        byEntity.setSortField("code");
        ResultBean second = knowledgeService.query(byEntity);
        List<?> last = (List<?>) second.getData();
        assertEquals("a", ((AgentKnowledge) last.get(0)).getCode());
        assertEquals(2, second.getPageIndex());

        // An unknown sort field and an unknown filter key are each rejected.
        byMap.setSortField("no_such_column");
        assertThrows(IllegalArgumentException.class, () -> knowledgeService.queryByMap(byMap));
        byMap.setSortField("code");
        byMap.setValue(Map.of("no_such_column", "x"));
        assertThrows(IllegalArgumentException.class, () -> knowledgeService.queryByMap(byMap));

        // records still holds the first page, so its first element is a.
        AgentKnowledge a = (AgentKnowledge) records.get(0);
        assertEquals("a", ((AgentKnowledge) knowledgeService.get(a.getId()).getData()).getCode());
        assertEquals(true, knowledgeService.delete(a.getId()).getData());
        // These are the ids of the two rows left, b and c, read through MyBatis-Plus lambdaQuery.
        List<Long> rest = knowledgeService.lambdaQuery().eq(AgentKnowledge::getAgent, "page_test").list()
                .stream().map(AgentKnowledge::getId).toList();
        assertEquals(true, knowledgeService.deleteBatch(rest).getData());
        assertEquals(0, knowledgeService.lambdaQuery().eq(AgentKnowledge::getAgent, "page_test").count());
    }

    @Test
    void documentReaderReadsTextJsonMarkdownPdfAndUploads(@TempDir Path dir) throws Exception {
        Path text = Files.writeString(dir.resolve("a.txt"), "工单说明文本", StandardCharsets.UTF_8);
        Path json = Files.writeString(dir.resolve("a.json"), "[{\"code\":\"MO\"},{\"code\":\"ITEM\"}]");
        Path markdown = Files.writeString(dir.resolve("a.md"), "# 工单\n\n工单记录生产任务。\n");
        Path pdf = dir.resolve("a.pdf");
        // A standard Helvetica font needs no embedded font file.
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // PDF coordinates start at the bottom left, so the text sits 50 points in and 700
                // up.
                content.newLineAtOffset(50, 700);
                content.showText("Manufacturing order report");
                content.endText();
            }
            document.save(pdf.toFile());
        }

        // readFile takes a resource location, hence the "file:" prefix.
        assertEquals("工单说明文本", DocumentReader.readText(DocumentReader.readFile("file:" + text)).get(0).getText());
        assertEquals(2, DocumentReader.readJson(new FileSystemResource(json)).size());
        List<Document> md = DocumentReader.readmd("file:" + markdown);
        assertTrue(md.get(0).getText().contains("工单记录生产任务"));
        String pdfText = DocumentReader.readPdf(new FileSystemResource(pdf)).get(0).getText();
        // Whitespace is collapsed first because PDF text extraction can break or pad the line.
        assertTrue(pdfText.replaceAll("\\s+", " ").contains("Manufacturing order report"), pdfText);
        assertTrue(DocumentReader.readtika(new FileSystemResource(pdf)).get(0).getText().contains("Manufacturing order report"));
        MockMultipartFile upload = new MockMultipartFile("file", "a.txt", "text/plain", "上传的工单说明".getBytes(StandardCharsets.UTF_8));
        assertTrue(DocumentReader.readMultiFile(null, upload).contains("上传的工单说明"));
        assertEquals("", DocumentReader.readMultiFile(null, null));
    }
}
