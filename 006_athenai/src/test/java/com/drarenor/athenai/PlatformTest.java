/*
 * Boots the whole application on a random port and checks a chat answer over HTTP and, through
 * assertEmbeds, the embedding model. Each subclass chooses the platform in its own
 * @DynamicPropertySource and inherits chatsThroughThePlatform. A subclass calls assertEmbeds from
 * its own test only where the platform offers embeddings.
 */
package com.drarenor.athenai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.athenai.component.AiEmbeddingService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The athenai program on one model platform (set by the subclass): /testcomp/test01 answers
 * through the platform's own API, and so do embeddings where the platform offers them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class PlatformTest {

    /**
     * The exact reply expected to "Tell me a joke" on every platform; ScenarioJobsTest checks the
     * same reply.
     */
    static final String JOKE = "Why did the database admin leave? He could not find a table to join.";

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AiEmbeddingService aiEmbeddingService;

    @Test
    void chatsThroughThePlatform() {
        assertEquals(JOKE, rest.getForObject("/testcomp/test01?query={q}", String.class, "Tell me a joke"));
    }

    /**
     * The first two texts share most of their characters and the third shares none, so the check
     * passes only if the closer pair scores the higher dot product; 1536 is the expected vector
     * length.
     */
    void assertEmbeds() {
        float[] order = aiEmbeddingService.embeddingModel().embed("查询工单的完工状态");
        float[] similar = aiEmbeddingService.embeddingModel().embed("查询已完工的工单");
        float[] unrelated = aiEmbeddingService.embeddingModel().embed("今天天气很好");
        assertEquals(1536, order.length);
        assertTrue(dot(order, similar) > dot(order, unrelated));
    }

    /**
     * Sums in double over a's length, so b must be at least as long as a; the sum equals cosine
     * similarity only for unit-length vectors.
     */
    static double dot(float[] a, float[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }
}
