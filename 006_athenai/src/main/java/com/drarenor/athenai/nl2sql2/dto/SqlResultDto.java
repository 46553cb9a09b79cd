/*
 * Lombok data holder that carries generated SQL text, its result data as a string, and the table
 * names used.
 */
package com.drarenor.athenai.nl2sql2.dto;

import java.util.List;

import lombok.Data;

@Data
public class SqlResultDto {

    private String genSql;
    private String data;
    private List<String> useTables;
}
