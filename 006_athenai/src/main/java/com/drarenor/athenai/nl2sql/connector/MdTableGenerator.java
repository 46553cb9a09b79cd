/*
 * Renders a ResultSetBO as a markdown table: a header of labels, a "---" separator row, then one
 * line per row map. Cells are taken in label order, so each line has the same column count.
 */
package com.drarenor.athenai.nl2sql.connector;

import com.drarenor.athenai.nl2sql.connector.bo.ResultSetBO;

import java.util.Map;

public class MdTableGenerator {

    /**
     * The rows as a markdown table, one column per label; null values are left empty.
     */
    public static String generateTable(ResultSetBO resultSet) {
        StringBuilder sb = new StringBuilder("|");
        StringBuilder line = new StringBuilder("|");
        for (String column : resultSet.getColumn()) {
            sb.append(' ').append(column).append(" |");
            line.append(" --- |");
        }
        sb.append('\n').append(line).append('\n');
        for (Map<String, String> row : resultSet.getData()) {
            sb.append('|');
            for (String column : resultSet.getColumn()) {
                String value = row.get(column);
                // Escaping pipes and replacing newlines keeps a value inside one cell, e.g.
                // "a|b\nc" is written as "a\|b c".
                sb.append(' ').append(value == null ? "" : value.replace("|", "\\|").replace("\n", " ")).append(" |");
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
