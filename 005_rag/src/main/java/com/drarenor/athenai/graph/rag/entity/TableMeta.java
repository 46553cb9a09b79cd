package com.drarenor.athenai.graph.rag.entity;

import lombok.Data;

/**
 * The description of one table (t_table_meta); the row named "db" lists every table. subTables
 * and fkTables are JSON arrays of table names.
 */
@Data
public class TableMeta {

    private Long id;
    private String name;
    private String tag;
    private String metastr;
    /**
     * Held as JSON text; nothing here parses it.
     */
    private String subTables;
    private String fkTables;
    private String metajson;
}
