package com.drarenor.athenai.nl2sql.dto;

import java.util.List;

import lombok.Data;

/**
 * A generated SQL, the tables it uses, its rows as a markdown table and the schema text it came
 * from.
 */
@Data
public class SqlResultDo {

    private String sql;

    private List<String> tables;

    /**
     * Rows as markdown table text, not as structured rows.
     */
    private String data;

    private String schemas;
}
