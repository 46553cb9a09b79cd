package com.drarenor.athenai.domain;

import lombok.Data;

import org.springframework.util.MimeType;

/**
 * A media attachment: its data is a URL, a resource or bytes.
 */
@Data
public class AiMedia {

    private String id;

    private String name;

    private MimeType mimeType;

    /**
     * Typed Object, so which form it has is known only where it is used.
     */
    private Object data;
}
