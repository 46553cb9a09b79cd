/*
 * Unchecked exception that writes its message to the error log as soon as it is constructed, so it
 * is logged even if later caught.
 */
package com.drarenor.athenai.exception;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAAAIException extends RuntimeException {

    private static final Logger logger = LoggerFactory.getLogger(SAAAIException.class);

    public SAAAIException(String msg) {
        super(msg);
        logger.error("Spring AI Alibaba LLMs exception: {}", msg);
    }
}
