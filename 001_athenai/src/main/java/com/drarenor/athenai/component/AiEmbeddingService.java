/*
 * Keeps one PgVectorStore per lower-cased agent name in a concurrent map. Each store is built on
 * first access with the chosen platform's embedding model, with schema initialisation on. Adding,
 * searching and deleting all go through vectorStore(agent), so the first call of any kind for a
 * new agent creates its table. Knowledge items are turned into Documents before they are stored,
 * and searches pass an AiSearchRequest converted into the library's SearchRequest.
 */
package com.drarenor.athenai.component;

import com.drarenor.athenai.component.impl.AbstractAiModelService;
import com.drarenor.athenai.domain.AiSearchRequest;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.prop.AiComponentProperties;
import com.drarenor.athenai.utils.AiBeanConverter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.ai.document.Document;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.filter.Filter;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * One pgvector store per agent (the table bears the agent's name, made on first use), embedded
 * with the platform named by ai.component.model-platform.embedding, else primary-model.
 */
@Service
public class AiEmbeddingService {

    @Autowired
    List<AbstractAiModelService> modelServices;

    @Autowired
    AiComponentProperties properties;

    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Keyed by the lower-cased agent, so "Sales" and "sales" share one store and one table.
     */
    private final Map<String, PgVectorStore> stores = new ConcurrentHashMap<>();

    public EmbeddingModel embeddingModel() {
        AbstractAiModelService platform = AbstractAiModelService.choose(modelServices,
                properties.getModelPlatform().getEmbedding(), properties.getModelPlatform().getPrimaryModel());
        // A platform without an embedding model fails here, with its name in the message; a
        // platform name that does not exist already fails inside choose.
        if (platform.embeddingModel() == null) {
            throw new IllegalStateException("no embedding model on platform " + platform.name());
        }
        return platform.embeddingModel();
    }

    public VectorStore vectorStore(String agent) {
        // ConcurrentHashMap.computeIfAbsent runs the builder at most once per key, so concurrent
        // first calls for one agent create a single store. A null agent fails at toLowerCase.
        return stores.computeIfAbsent(agent.toLowerCase(), table -> {
            PgVectorStore store = PgVectorStore.builder(jdbcTemplate, embeddingModel())
                    .vectorTableName(table)
                    .initializeSchema(true)
                    .build();
            // The store is not a Spring bean here, so its initialisation hook is called by hand;
            // with initializeSchema on, this is what creates the table.
            store.afterPropertiesSet();
            return store;
        });
    }

    public void addKnowledge(String agent, List<? extends KnowledgeBase> knowledges) {
        addKnowledges(agent, knowledges, null);
    }

    public void addKnowledges(String agent, List<? extends KnowledgeBase> knowledges, Map<String, Object> meta) {
        addDocuments(agent, AiBeanConverter.knowledge2Doc(knowledges, meta));
    }

    public void addDocuments(String agent, List<Document> documents) {
        vectorStore(agent).add(documents);
    }

    public List<Document> searchDocuments(String agent, String query) {
        // Left at the AiSearchRequest defaults: an accept-all similarity threshold, the library's
        // default topK, and no filter.
        AiSearchRequest request = new AiSearchRequest();
        request.setAgent(agent);
        request.setQuery(query);
        return searchDocuments(request);
    }

    public List<Document> searchDocuments(AiSearchRequest request) {
        // The request's agent chooses the table; every other field shapes the SearchRequest.
        return vectorStore(request.getAgent()).similaritySearch(AiBeanConverter.convertSearchRequest(request));
    }

    public void deleteDocuments(String agent, List<String> ids) {
        vectorStore(agent).delete(ids);
    }

    /**
     * Removes the documents that match a metadata filter instead of listed ids.
     */
    public void deleteDocuments(String agent, Filter.Expression expression) {
        vectorStore(agent).delete(expression);
    }
}
