/*
 * Runs PlatformTest's checks with openai as the primary model, so that only the OpenAI base URL
 * reaches the LLM server and every other platform gets a closed port.
 */
package com.drarenor.athenai;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

class OpenAiPlatformTest extends PlatformTest {

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        StubServers.platform(registry, "openai");
    }

    @Test
    void embedsThroughThePlatform() {
        assertEmbeds();
    }
}
