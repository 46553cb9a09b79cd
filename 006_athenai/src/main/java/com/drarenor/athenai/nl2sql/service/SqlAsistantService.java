/*
 * Supplies the retrieval steps for the SQL pipeline: it loads an agent's database config and
 * fetches evidence documents by vector search. It narrows the agent's tables either directly from
 * table vectors or by asking the chat model to choose among table summaries. Both table paths
 * search with the formatted evidence followed by the question, and both finish by loading
 * TableInfo rows by code.
 */
package com.drarenor.athenai.nl2sql.service;

import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.AiSearchRequest;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;
import com.drarenor.athenai.nl2sql.constant.PromptConstant;
import com.drarenor.athenai.nl2sql.entity.TableInfo;
import com.drarenor.athenai.utils.PromptUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.document.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class SqlAsistantService {

    private static final Logger log = LoggerFactory.getLogger(SqlAsistantService.class);

    @Autowired
    SchemaInfoService schemaInfoService;

    @Autowired
    AiEmbeddingService aiEmbeddingService;

    @Autowired
    @Lazy
    TableInfoService tableInfoService;

    @Autowired
    AiChatService aiChatService;


    /**
     * The schema record is assignable to DbConfig. Returns null when the agent has none; otherwise
     * a missing dialect is set to "mysql" on the returned object.
     */
    public DbConfig getDbConfig(String agent) {
        DbConfig dbConfig = schemaInfoService.getSchemaInfoByAgent(agent);
        if (null != dbConfig && null == dbConfig.getDialectType()) {
            dbConfig.setDialectType("mysql");
        }
        return dbConfig;
    }

    /**
     * Filters on the metadata key "type", while the table searches below filter on "vectorType".
     */
    public List<Document> evidences(String agent, String query) {
        AiSearchRequest request = new AiSearchRequest();
        request.setQuery(query);
        request.setAgent(agent);
        request.setFilterExpression("type == 'evidence'");
        return aiEmbeddingService.searchDocuments(request);
    }

    /**
     * Takes up to 30 nearest table vectors and uses each one's "name" metadata as a table code,
     * dropping null or blank names; hits named MO, "" and PLANT yield [MO, PLANT]. Throws
     * RuntimeException when no names remain.
     */
    public List<TableInfo> tables(String agent, String query, List<Document> evidences) {
        String evidencesStr = PromptUtil.formatDocuments(evidences);
        String content = evidencesStr + System.lineSeparator() + query;

        AiSearchRequest request = new AiSearchRequest();
        request.setQuery(content);
        request.setAgent(agent);
        request.setFilterExpression("vectorType == 'table'");
        request.setTopK(30);

        List<Document> schemas = aiEmbeddingService.searchDocuments(request);
        List<String> tables = new ArrayList<>();
        for (Document document : schemas) {
            String table = (String) document.getMetadata().get("name");
            if (StringUtils.isNoneBlank(table)) {
                tables.add(table);
            }
        }
        if (tables.size() == 0) {
            throw new RuntimeException("没有找到表");
        }
        // 查询表信息
        return tableInfoService.findByCodes(tables, agent);
    }

    /**
     * Searches up to 100 table-summary vectors and renders them with the question into the
     * table-selection prompt. It expects the model to reply with a JSON array of table codes,
     * parsed with Gson. An empty search or an empty array throws RuntimeException.
     */
    public List<TableInfo> tables2(String agent, String query, List<Document> evidences) {
        String evidencesStr = PromptUtil.formatDocuments(evidences);
        String content = evidencesStr + System.lineSeparator() + query;

        AiSearchRequest request = new AiSearchRequest();
        request.setQuery(content);
        request.setAgent(agent);
        request.setFilterExpression("vectorType == 'tableSummary'");
        request.setTopK(100);

        List<Document> schemas = aiEmbeddingService.searchDocuments(request);
        log.info("tableSummary size:" + schemas.size());
        if (schemas.size() == 0) {
            throw new RuntimeException("没有找到表");
        }
        String schemaStr = formatTablePrompt(schemas);
        String prompt = PromptConstant.sql_retrive_table_from_summary()
                .render(Map.of("query", query, "schema", schemaStr));
        System.out.println(prompt);
        String tablesCodes = aiChatService.simpleCall(prompt);

        List<String> tables = new Gson().fromJson(tablesCodes, new TypeToken<List<String>>() {
        }.getType());

        log.info("tableSummary get tables:" + tables);
        if (tables.size() == 0) {
            throw new RuntimeException("没有找到表");
        }

        // 查询表信息
        return tableInfoService.findByCodes(tables, agent);
    }


    /**
     * Builds one block per document: a blank line, "表:" with the name, "名称:" with the description,
     * then "外键:" with the foreign key only when present. The block ends with "描述:" and the
     * document text on its own line. A missing name or description is appended as the word null,
     * and two extra line separators close the whole text.
     */
    public static String formatTablePrompt(List<Document> schemas) {
        StringBuilder stringBuilder = new StringBuilder();

        for (Document tableInfo : schemas) {
            String name = (String) tableInfo.getMetadata().get("name");
            String desc = (String) tableInfo.getMetadata().get("description");
            String foreignKey = (String) tableInfo.getMetadata().get("foreignKey");
            String text = tableInfo.getText();

            stringBuilder.append(System.lineSeparator()).append("表:").append(name).append("").append(System.lineSeparator());
            stringBuilder.append("名称:").append(desc).append(System.lineSeparator());
            if (null != foreignKey) {
                stringBuilder.append("外键:").append(foreignKey).append(System.lineSeparator());
            }

            stringBuilder.append("描述:").append(System.lineSeparator());
            stringBuilder.append(text).append(System.lineSeparator());
        }
        stringBuilder.append(System.lineSeparator()).append(System.lineSeparator());

        return stringBuilder.toString();
    }


}
