package com.drarenor.athenai.domain;

import lombok.Data;

/**
 * A service result, with the paging figures of a page query.
 */
@Data
public class ResultBean {

    private Object data;

    private long totalCount;

    private long pageSize;

    private long pageIndex;

    /**
     * Paging figures stay 0; only page queries set them.
     */
    public static ResultBean success(Object data) {
        ResultBean resultBean = new ResultBean();
        resultBean.setData(data);
        return resultBean;
    }
}
