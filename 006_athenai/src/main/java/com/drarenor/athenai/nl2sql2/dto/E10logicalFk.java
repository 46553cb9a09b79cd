package com.drarenor.athenai.nl2sql2.dto;

import lombok.Data;

/**
 * The table column a column refers to.
 */
@Data
public class E10logicalFk {

    /**
     * tableName and columnName together name the column referred to.
     */
    private String tableName;
    private String columnName;
    private String comment;
}
