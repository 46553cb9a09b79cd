package com.drarenor.athenai;

import java.io.File;
import java.util.List;

import org.springframework.test.context.DynamicPropertyRegistry;

import stubs.llm.LlmStub;

/**
 * Starts the LLM stand-in once per test JVM, over HTTP and over HTTPS (whose certificate the JVM
 * then trusts), and points one model platform at it; the other platforms get a closed port, so a
 * test that gets an answer got it through that platform's API.
 */
public final class StubServers {

    /**
     * A loopback port expected to refuse connections, so a call to a platform that was not chosen
     * fails fast.
     */
    private static final String CLOSED = "127.0.0.1:9";

    private static String http;

    private static String https;

    private StubServers() {
    }

    /**
     * The null check under synchronized makes all test classes in the JVM share one pair of
     * servers. Port 0 lets the OS pick free ports.
     */
    static synchronized void start() {
        if (http != null) {
            return;
        }
        try {
            http = "http://127.0.0.1:" + LlmStub.start(0).getAddress().getPort();
            File keystore = new File(System.getProperty("java.io.tmpdir"), "athenai-test-llm-stub.p12");
            https = "https://127.0.0.1:" + LlmStub.startTls(0, keystore).getAddress().getPort();
            // These properties take the place of the JDK's default trust store. They must be set
            // before the first default TLS connection in the JVM.
            System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", LlmStub.KEYSTORE_PASSWORD);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the LLM stand-in", e);
        }
    }

    public static void platform(DynamicPropertyRegistry registry, String platform) {
        start();
        registry.add("ai.component.model-platform.primary-model", () -> platform);
        registry.add("spring.ai.openai.base-url", () -> "openai".equals(platform) ? http : "http://" + CLOSED);
        registry.add("spring.ai.deepseek.base-url", () -> "deepseek".equals(platform) ? http : "http://" + CLOSED);
        registry.add("spring.ai.azure.openai.endpoint", () -> "azure".equals(platform) ? https : "https://" + CLOSED);
        // DashScope takes separate URLs per model kind, and all four must point the same way.
        for (String key : List.of("base-url", "chat.base-url", "embedding.base-url", "image.base-url")) {
            registry.add("spring.ai.dashscope." + key, () -> "dashscope".equals(platform) ? http : "http://" + CLOSED);
        }
    }
}
