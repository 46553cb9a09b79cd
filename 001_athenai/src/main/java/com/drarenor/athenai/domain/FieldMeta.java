package com.drarenor.athenai.domain;

import lombok.Data;

/**
 * The field a condition applies to, and its value.
 */
@Data
public class FieldMeta {

    private String field;

    /**
     * Typed Object, so a value of any column type fits.
     */
    private Object value;
}
