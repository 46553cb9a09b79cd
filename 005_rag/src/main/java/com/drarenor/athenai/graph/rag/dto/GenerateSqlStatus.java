/*
 * Mutable carrier for one SQL-generation request. It starts with a chat id and a query, then
 * collects an example Document, table metadata, filedCodes and filedNames, the SQL, an error, a
 * retry SQL and a result string as callers fill them in through setters. No method checks or
 * derives anything, so every field except sqlGenerateWays stays null until it is set.
 */
package com.drarenor.athenai.graph.rag.dto;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.ai.document.Document;

public class GenerateSqlStatus {

    private String chatid;
    private String moduleCode;
    private String query;
    private Document exampleDoc;
    private String tableMeta;
    private String filedCodes;
    private String filedNames;
    private String sql;
    /**
     * Package-private and ordered: a LinkedHashSet keeps first-insertion order and ignores
     * repeats, so adding "a", "b", "a" leaves [a, b].
     */
    Set<String> sqlGenerateWays = new LinkedHashSet<>();
    private String error;
    private String reTrySql;
    private String resultDataString;

    public GenerateSqlStatus() {
    }

    public GenerateSqlStatus(String query) {
        this.query = query;
    }

    /**
     * Used when the chat id is known up front; every other field stays null.
     */
    public GenerateSqlStatus(String chatid, String query) {
        this.chatid = chatid;
        this.query = query;
    }

    public String getChatid() {
        return chatid;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Document getExampleDoc() {
        return exampleDoc;
    }

    public void setExampleDoc(Document exampleDoc) {
        this.exampleDoc = exampleDoc;
    }

    public String getTableMeta() {
        return tableMeta;
    }

    public void setTableMeta(String tableMeta) {
        this.tableMeta = tableMeta;
    }


    public String getFiledCodes() {
        return filedCodes;
    }

    public void setFiledCodes(String filedCodes) {
        this.filedCodes = filedCodes;
    }

    public String getFiledNames() {
        return filedNames;
    }

    public void setFiledNames(String filedNames) {
        this.filedNames = filedNames;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    /**
     * Returns the live set, so changes a caller makes to it show up in this object.
     */
    public Set<String> getSqlGenerateWays() {
        return sqlGenerateWays;
    }

    /**
     * Replaces the set outright; passing null makes later addSqlGenerateWay calls throw
     * NullPointerException.
     */
    public void setSqlGenerateWays(Set<String> sqlGenerateWays) {
        this.sqlGenerateWays = sqlGenerateWays;
    }

    public void addSqlGenerateWay(String sqlGenerateWay) {
        sqlGenerateWays.add(sqlGenerateWay);
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getReTrySql() {
        return reTrySql;
    }

    public void setReTrySql(String reTrySql) {
        this.reTrySql = reTrySql;
    }

    public String getResultDataString() {
        return resultDataString;
    }

    public void setResultDataString(String resultDataString) {
        this.resultDataString = resultDataString;
    }
}
