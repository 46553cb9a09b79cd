package com.drarenor.athenai.nl2sql2.dto;

import java.util.List;

import lombok.Data;

/**
 * One table of the ERP's table-definitions export.
 */
@Data
public class E10Table {

    private String tableName;
    private String description;
    private String businessPrimaryKey;
    /**
     * One entry per column of this table.
     */
    private List<E10Column> columns;
}
