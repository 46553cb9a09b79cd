/*
 * Extracts table names from a SQL string with JSqlParser. Square brackets are blanked out, the
 * statement is parsed, and TablesNamesFinder collects every referenced table. The FROM table of
 * the first plain SELECT becomes the main table. A parse error is printed and yields an empty main
 * table and an empty set instead of an exception.
 */
package com.drarenor.athenai.graph.rag.utils;

import java.util.HashSet;
import java.util.Set;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.util.TablesNamesFinder;

/**
 * SQL解析工具类——使用JSqlParser从SQL语句中提取表名信息。
 */
public class SqlUtil {

    /**
     * SQL表信息记录：包含主表和所有表。
     *
     * @param mainTable 主表名（SQL中FROM子句后的表）
     * @param tables    所有涉及的表名集合（包含主表和JOIN表）
     */
    public record TableInfo(String mainTable, Set<String> tables) {
    }

    /**
     * 从SQL语句中提取表名信息。
     * <p>
     * 处理流程：
     * 1. 预处理：将中括号替换为空格
     * 2. 使用JSqlParser解析SQL语句为AST（抽象语法树）
     * 3. 使用TablesNamesFinder遍历AST，提取所有表名
     * 4. 从PlainSelect中提取FROM子句的主表名
     *
     * @param sql SQL查询语句
     * @return TableInfo，包含主表名和所有表名集合
     */
    public static TableInfo getTableNames(String sql) {
        // 1. 预处理：去除中括号
        sql = sql.replaceAll("\\[", " ");
        // Brackets become spaces, so "[dbo].[Orders]" reaches the parser as " dbo . Orders ".
        sql = sql.replaceAll("\\]", " ");
        Set<String> tableSet = new HashSet<>();
        String mainTable = "";

        try {
            // 2. 使用JSqlParser将SQL解析为AST
            Statement statement = CCJSqlParserUtil.parse(sql);

            // 3. TablesNamesFinder可以遍历AST，提取所有表名
            TablesNamesFinder tablesNamesFinder = new TablesNamesFinder();
            tableSet = tablesNamesFinder.getTables(statement);

            // 4. 提取主表名：PlainSelect的FROM子句中的表（UNION等集合查询取第一个SELECT）
            Statement first = statement instanceof SetOperationList set ? set.getSelect(0) : statement;
            if (first instanceof PlainSelect plain) {
                FromItem mainFrom = plain.getFromItem();
                if (mainFrom instanceof Table t) {
                    mainTable = t.getName();
                }
            }
        } catch (JSQLParserException e) {
            // Only parse errors are caught, and the method then returns TableInfo("", empty set),
            // so callers must read an empty main table as no result.
            e.printStackTrace();
        }

        return new TableInfo(mainTable, tableSet);
    }

}
