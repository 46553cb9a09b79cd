/*
 * Plain bean for a past query paired with its SQL string, a used count, a data size and a creation
 * time, with no logic beyond getters and setters.
 */
package com.drarenor.athenai.graph.rag.entity;

import java.util.Date;

public class History {

    /**
     * Boxed Long, unlike the int fields, so it stays null until set.
     */
    private Long id;

    private String query;

    private String sqlStr;

    private int used;

    private int dataSize;

    private Date createTime;

    public History() {
    }

    /**
     * Fills the four values passed in; id and createTime stay null.
     */
    public History(String query, String sqlStr, int used, int dataSize) {
        this.query = query;
        this.sqlStr = sqlStr;
        this.used = used;
        this.dataSize = dataSize;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getSqlStr() {
        return sqlStr;
    }

    public void setSqlStr(String sqlStr) {
        this.sqlStr = sqlStr;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
