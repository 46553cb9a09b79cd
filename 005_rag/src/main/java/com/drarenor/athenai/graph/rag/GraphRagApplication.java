/*
 * Starts the Spring Boot application. Component scanning from this package picks up the
 * configuration, service and controller classes below.
 */
package com.drarenor.athenai.graph.rag;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class GraphRagApplication {

	public static void main(String[] args) {
		SpringApplication.run(GraphRagApplication.class, args);
	}

}
