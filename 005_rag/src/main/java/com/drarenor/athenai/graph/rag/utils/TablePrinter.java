/*
 * Renders a list of row maps either as a markdown table or as a padded plain-text table. Both take
 * their columns from the keys of the first row, so keys only later rows have are dropped and keys
 * a row lacks print empty. Every value goes through one escape step that blanks nulls, escapes
 * pipes and flattens newlines.
 */
package com.drarenor.athenai.graph.rag.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Query rows as text tables.
 */
public class TablePrinter {

    private static List<String> columns(List<Map<String, Object>> rows) {
        // Column order is the first map's iteration order, so insertion-ordered maps keep the
        // query's column order.
        return rows == null || rows.isEmpty() ? List.of() : new ArrayList<>(rows.get(0).keySet());
    }

    private static String cell(Object value) {
        // For example, "a|b" followed by a newline and "c" becomes "a\|b c", so the pipe no longer
        // splits the markdown cell and the line break no longer breaks the row.
        return value == null ? "" : value.toString().replace("|", "\\|").replace("\n", " ");
    }

    /**
     * A markdown table, one column per key of the first row.
     */
    public static String printMarkdownTable(List<Map<String, Object>> rows) {
        List<String> columns = columns(rows);
        // No rows means an empty string rather than a header-only table.
        if (columns.isEmpty()) {
            return "";
        }
        // For columns DOC_NO and STATUS, the header reads "| DOC_NO | STATUS |" and is followed by
        // the line "| --- | --- |".
        StringBuilder sb = new StringBuilder("| ").append(String.join(" | ", columns)).append(" |\n|");
        columns.forEach(c -> sb.append(" --- |"));
        sb.append('\n');
        for (Map<String, Object> row : rows) {
            sb.append('|');
            columns.forEach(c -> sb.append(' ').append(cell(row.get(c))).append(" |"));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * A plain text table with aligned columns.
     */
    public static String print(List<Map<String, Object>> rows) {
        List<String> columns = columns(rows);
        // An empty row list gives no widths and so an empty string.
        int[] widths = new int[columns.size()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = columns.get(i).length();
            for (Map<String, Object> row : rows) {
                // The width is the longest of the header and the escaped cells. For example,
                // header ID with cells 7 and 1234 gives width 4.
                widths[i] = Math.max(widths[i], cell(row.get(columns.get(i))).length());
            }
        }
        StringBuilder sb = new StringBuilder();
        appendLine(sb, columns, widths);
        for (Map<String, Object> row : rows) {
            appendLine(sb, columns.stream().map(c -> cell(row.get(c))).toList(), widths);
        }
        return sb.toString();
    }

    private static void appendLine(StringBuilder sb, List<String> cells, int[] widths) {
        for (int i = 0; i < widths.length; i++) {
            // "%-Ns" left-aligns and pads each cell to N characters. Cells are joined by " | ",
            // and the last one ends the line with no trailing separator.
            sb.append(String.format("%-" + widths[i] + "s", cells.get(i))).append(i < widths.length - 1 ? " | " : "\n");
        }
    }
}
