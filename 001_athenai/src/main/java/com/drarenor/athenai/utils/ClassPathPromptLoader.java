/*
 * Reads the named prompt from the prompts folder on the classpath as UTF-8. A missing or
 * unreadable file becomes an UncheckedIOException naming the prompt, so callers handle no checked
 * exception.
 */
package com.drarenor.athenai.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;

public class ClassPathPromptLoader {

    /**
     * The text of classpath:prompts/{name}.txt.
     */
    public static String loadPrompt(String name) {
        try {
            // The name is used as given, so "sql/generate" resolves to prompts/sql/generate.txt.
            return new ClassPathResource("prompts/" + name + ".txt").getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot load prompt " + name, e);
        }
    }
}
