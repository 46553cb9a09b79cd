package com.drarenor.athenai.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownParser {

    /**
     * The language tag is optional. The lazy .*? stops at the first closing fence, so only the
     * first block is taken.
     */
    private static final Pattern FENCED_BLOCK = Pattern.compile("```[\\w-]*\\s*\\n?(.*?)```", Pattern.DOTALL);

    /**
     * The code inside the first fenced block (```sql ... ```), else the text itself.
     */
    public static String extractRawText(String text) {
        // Null in gives null out. "```sql\nSELECT 1\n```" gives "SELECT 1". An unclosed fence
        // gives the whole text, trimmed.
        if (text == null) {
            return null;
        }
        Matcher matcher = FENCED_BLOCK.matcher(text);
        return matcher.find() ? matcher.group(1).trim() : text.trim();
    }
}
