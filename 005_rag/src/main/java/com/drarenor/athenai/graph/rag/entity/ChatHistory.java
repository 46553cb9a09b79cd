/*
 * Plain bean for one stored chat turn: a chat id, its turn number, the query, the generated SQL,
 * the data returned and a creation time. All of it is set and read through getters and setters
 * with no checks.
 */
package com.drarenor.athenai.graph.rag.entity;

import java.util.Date;

public class ChatHistory {
    /**
     * Primitive long and int fields default to 0, so an unset id or turn reads as 0 rather than
     * null.
     */
    private long id;
    private String chatid;
    private int turn;
    private String query;
    private String generatedSql;
    private String dbData;
    private Date createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChatid() {
        return chatid;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public int getTurn() {
        return turn;
    }

    public void setTurn(int turn) {
        this.turn = turn;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getGeneratedSql() {
        return generatedSql;
    }

    public void setGeneratedSql(String generatedSql) {
        this.generatedSql = generatedSql;
    }

    public String getDbData() {
        return dbData;
    }

    public void setDbData(String dbData) {
        this.dbData = dbData;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
