package com.drarenor.athenai.domain;

import org.springframework.ai.vectorstore.SearchRequest;

import lombok.Data;

/**
 * A similarity search in one agent's vector store; by default every match counts and four come
 * back.
 */
@Data
public class AiSearchRequest {

    private String agent;

    private String query;

    private String filterExpression;

    private String vectorType;

    /**
     * The accept-all threshold is 0.0, so no match is dropped by score.
     */
    private double similarityThreshold = SearchRequest.SIMILARITY_THRESHOLD_ACCEPT_ALL;

    /**
     * Four by default; raise it to get more matches back.
     */
    private int topK = SearchRequest.DEFAULT_TOP_K;
}
