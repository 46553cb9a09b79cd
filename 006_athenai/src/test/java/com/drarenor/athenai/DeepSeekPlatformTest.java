package com.drarenor.athenai;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * DeepSeek offers no embeddings: the embedding platform is set apart (and never reached here).
 */
class DeepSeekPlatformTest extends PlatformTest {

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        StubServers.platform(registry, "deepseek");
        // Only embeddings move to openai; chat stays on deepseek.
        registry.add("ai.component.model-platform.embedding", () -> "openai");
    }
}
