package com.drarenor.athenai.support;

import java.util.List;

import org.springframework.ai.transformer.splitter.TokenTextSplitter;

/**
 * Splits a long text into chunks of at most chunkSize tokens, keeping line breaks.
 */
public class MyTokenTextSplitter extends TokenTextSplitter {

    /**
     * Public static and mutable. It is read in the constructor, so a change affects only splitters
     * made after it.
     */
    public static int chunkSize = 2000;

    public MyTokenTextSplitter() {
        // The arguments are: chunks of up to chunkSize tokens; a cut looks for a break after 350
        // characters; chunks of 5 characters or fewer are dropped; at most 10000 chunks;
        // separators such as line breaks are kept.
        super(chunkSize, 350, 5, 10000, true);
    }

    public List<String> split(String text) {
        return splitText(text);
    }
}
