/*
 * Adds a single sort field, a sort direction and a typed value to BasicQuery.
 */
package com.drarenor.athenai.domain;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class ParamBean<T> extends BasicQuery {

    private static final long serialVersionUID = 1L;

    private String sortField;

    /**
     * Descending unless set.
     */
    private String sortType = "desc";

    private T value;

}
