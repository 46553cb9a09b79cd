/*
 * Creates three pgvector stores on the application's JdbcTemplate. One uses the default table and
 * embeds with the Ollama model. The other two embed with OpenAI in their own tables, one of them
 * for SQL examples.
 */
package com.drarenor.athenai.graph.rag.config;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.openai.OpenAiEmbeddingModel;
import org.springframework.ai.vectorstore.pgvector.PgVectorStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class PgVectorStoreConfig {
    /**
     * Leaves initializeSchema at the builder default, unlike the two stores below.
     */
    @Bean("pgVectorStore")
    public PgVectorStore pgVectorStore(JdbcTemplate jdbcTemplate, @Qualifier("ollamaEmbeddingModel") EmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel).build();
    }

    @Bean("openAiPgVectorStore")
    public PgVectorStore pgOpenAiVectorStore(JdbcTemplate jdbcTemplate, OpenAiEmbeddingModel embeddingModel) {
        // initializeSchema(true) lets the store create its table at startup. A separate table
        // keeps these OpenAI vectors apart from the Ollama ones, whose dimension can differ.
        return PgVectorStore.builder(jdbcTemplate, embeddingModel)
                .vectorTableName("vector_store_openapi_2")
                .initializeSchema(true).build();
    }

    @Bean("sqlExamplePgVectorStore")
    public PgVectorStore sqlExamplePgVectorStore(JdbcTemplate jdbcTemplate, OpenAiEmbeddingModel embeddingModel) {
        return PgVectorStore.builder(jdbcTemplate, embeddingModel)
                .vectorTableName("vector_store_sql_example")
                .initializeSchema(true).build();
    }
}
