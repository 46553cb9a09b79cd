package com.drarenor.athenai;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The athenai program as it starts by default: DashScope, through the LLM stand-in; the agents'
 * business database is the MariaDB e10 stand-in. Subclasses share this one program.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class DashscopeProgramTest {

    /**
     * The program runs on a random port, so tests reach it through rest.
     */
    @Autowired
    TestRestTemplate rest;

    @Autowired
    JdbcTemplate jdbc;

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        StubServers.platform(registry, "dashscope");
    }

    /** Vector tables are made anew for the agents a test uses. */
    static void dropVectorTables(JdbcTemplate jdbc, String... agents) {
        // Each agent's vector table is named after the agent itself, and IF EXISTS makes dropping
        // an absent table harmless.
        for (String agent : agents) {
            jdbc.execute("DROP TABLE IF EXISTS " + agent);
        }
    }
}
