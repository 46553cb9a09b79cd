/*
 * Stores a question and its SQL in the SQL-example vector store as several searchable examples,
 * one per phrasing of the question.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.utils.SqlUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SqlExampleService {
    @Autowired
    @Qualifier("sqlExamplePgVectorStore")
    PgVectorStore pgVectorStore;

    @Autowired
    private E10ServiceReRank e10ServiceReRank;


    /**
     * Each phrasing from explainQuery, plus the original, becomes its own document carrying the
     * same SQL, tables and main table, so a search matching any phrasing finds the example; e.g.
     * two rephrasings give three documents. The returned list must be mutable, and Map.of needs a
     * non-null main table.
     */
    public void saveSqlExample(String query, String sql) {
        List<String> queryList = e10ServiceReRank.explainQuery(query);
        queryList.add(query);
        List<Document> docs = new ArrayList<>();
        SqlUtil.TableInfo ti = SqlUtil.getTableNames(sql);
        // Table names parsed from the SQL are stored comma-joined, e.g. a,b.
        String tableNames = ti.tables().stream().collect(Collectors.joining(","));
        String mainTable = ti.mainTable();
        for(String q : queryList) {
            Document document = new Document(q, Map.of("content", "", "tables", tableNames, "mainTable", mainTable, "example", sql));
            docs.add(document);
        }

        pgVectorStore.add(docs);
    }
}
