/*
 * Mutable request holder for paging, fields to return, multi-field sort, a raw query map, a built
 * Condition tree and eoc info. Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.drarenor.athenai.domain;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class BasicQuery {

    /**
     * 页码
     */
    private Integer pageIndex;

    /**
     * 每页条数
     */
    private Integer pageSize;

    /**
     * 需要返回的字段
     */
    private List<String> returnFields;

    /**
     * 排序字段，支持多字段排序
     */
    private List<SortField> sortFields;

    /**
     * 查询条件
     */
    private Map<String, Object> query;

    /**
     * 构造后的查询条件
     */
    private Condition condition;

    /**
     * eoc信息
     */
    private Map<String, String> eocInfo;

    private Object id;

    private List ids;

    private Map<String, Object> data;

    /**
     * Fills only query and eocInfo. Paging, sort fields and condition stay null until set.
     */
    public static BasicQuery of(Map<String, Object> query, Map<String, String> eocInfo) {
        BasicQuery basicQuery = new BasicQuery();
        basicQuery.setQuery(query);
        basicQuery.setEocInfo(eocInfo);
        return basicQuery;
    }
}
