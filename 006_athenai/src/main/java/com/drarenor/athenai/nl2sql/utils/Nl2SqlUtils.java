/*
 * Builds the prompt text describing tables. Each TableInfo gets lines for its code, name, a "结构:"
 * header and its prompt, and one extra line separator ends the whole text. An empty list yields
 * just that separator.
 */
package com.drarenor.athenai.nl2sql.utils;

import com.drarenor.athenai.nl2sql.entity.TableInfo;

import java.util.List;

public class Nl2SqlUtils {

    public static String formatTablePrompt(List<TableInfo> schemas) {
        StringBuilder stringBuilder = new StringBuilder();
        for (TableInfo tableInfo : schemas) {
            stringBuilder.append("表:").append(tableInfo.getCode()).append(System.lineSeparator());
            stringBuilder.append("名称:").append(tableInfo.getName()).append(System.lineSeparator());
            stringBuilder.append("结构:").append(System.lineSeparator());
            stringBuilder.append(tableInfo.getPrompt()).append(System.lineSeparator());
        }
        stringBuilder.append(System.lineSeparator());
        return stringBuilder.toString();
    }

}
