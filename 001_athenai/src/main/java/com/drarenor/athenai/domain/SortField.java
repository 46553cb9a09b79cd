package com.drarenor.athenai.domain;

import lombok.Data;

/**
 * One sort column and its direction (asc or desc).
 */
@Data
public class SortField {

    private String field;

    /**
     * Kept as plain text; nothing here checks the value.
     */
    private String sortType;
}
