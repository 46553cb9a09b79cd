/*
 * Lombok-generated data holder pairing an agent with a list of table names.
 */
package com.drarenor.athenai.nl2sql.povo;

import java.util.List;

import lombok.Data;

@Data
public class InitSchemaDto {
    private String agent;
    private List<String> tables;
}
