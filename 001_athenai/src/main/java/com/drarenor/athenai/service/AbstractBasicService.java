/*
 * Generic CRUD and paged-query layer over MyBatis-Plus's ServiceImpl that wraps every result in a
 * ResultBean. Queries arrive either as an example entity (query) or as a column-to-value map
 * (queryByMap). Each builds its own QueryWrapper, and both then go through select, which adds
 * optional ordering and runs one paged query. Column names taken from the caller, both the sort
 * field and the map keys, must pass checkColumn. It accepts only the entity's mapped key or field
 * columns as TableInfoHelper reports them.
 */
package com.drarenor.athenai.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athenai.domain.ParamBean;
import com.drarenor.athenai.domain.ResultBean;

import io.micrometer.common.util.StringUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AbstractBasicService<M extends BaseMapper<T>, T> extends ServiceImpl<M,T> {

    public ResultBean saveEntity(T info){
        // saveOrUpdate picks insert or update for the entity, and the same object that was passed
        // in is returned in the result.
        saveOrUpdate(info);
        return ResultBean.success(info);
    }
    public ResultBean delete(Long id){
        Boolean r=removeById(id);
        return ResultBean.success(r);
    }
    public ResultBean deleteBatch(List<Long> ids){
        Boolean r=removeBatchByIds(ids);
        return ResultBean.success(r);
    }
    public ResultBean get(Long id) {
        T info = this.getById(id);
        return ResultBean.success(info);
    }

    public ResultBean query(ParamBean<T> paramBean) {
        QueryWrapper queryWrapper = queryWrapper(paramBean);
        return select(paramBean, queryWrapper);
    }
    public ResultBean queryByMap(ParamBean<Map<String,Object>> paramBean) {
        QueryWrapper queryWrapper = queryWrapperMap(paramBean);
        return select(paramBean, queryWrapper);
    }

    protected ResultBean select(ParamBean paramBean, QueryWrapper queryWrapper){
        ResultBean resultBean = new ResultBean();
        // Ordering is added only when a sort field is given; any sort type other than "desc" or
        // "descending" in any case, null included, sorts ascending.
        if (StringUtils.isNotEmpty(paramBean.getSortField())) {
            if ("descending".equalsIgnoreCase(paramBean.getSortType()) || "desc".equalsIgnoreCase(paramBean.getSortType()))
                queryWrapper.orderByDesc(checkColumn(paramBean.getSortField()));
            else
                queryWrapper.orderByAsc(checkColumn(paramBean.getSortField()));
        }
        // A missing page index falls back to 1 and a missing size to 10; for example index null
        // and size 20 fetch the first 20 matching rows, and the total count comes from the same
        // page call.
        Page<T> pages = (Page<T>) this.page(
                Page.of(Objects.requireNonNullElse(paramBean.getPageIndex(), 1), Objects.requireNonNullElse(paramBean.getPageSize(), 10)),
                queryWrapper
        );

        resultBean.setData(pages.getRecords());
        resultBean.setTotalCount(pages.getTotal());
        resultBean.setPageSize(pages.getSize());
        resultBean.setPageIndex(pages.getCurrent());

        return resultBean;
    }
    protected QueryWrapper queryWrapper(ParamBean<T> paramBean){
        // The value is handed to the wrapper as its query entity, so the conditions come from that
        // entity's fields as MyBatis-Plus resolves them.
        return new QueryWrapper(paramBean.getValue());
    }
    protected QueryWrapper queryWrapperMap(ParamBean<Map<String,Object>> paramBean){
        QueryWrapper queryWrapper=new QueryWrapper();

        for (Map.Entry<String,Object> entry: paramBean.getValue().entrySet()){
            String key = entry.getKey();
            Object value = entry.getValue();

            // Null values and empty strings are skipped, so {"name":"", "type":"A"} filters on
            // type alone.
            if(null==value || (value instanceof String && StringUtils.isEmpty((String) value)))continue;

            key = checkColumn(key);

            // A collection value becomes an IN condition and anything else an equality; for
            // example {"id":[1,2]} gives id IN (1,2).
            if(value instanceof Collection){
                queryWrapper.in(key,(Collection<?>) value);
            }else{
                queryWrapper.eq(key,value);
            }
        }
        return queryWrapper;
    }

    /**
     * Returns the column exactly as given, case kept, when it matches the key column or any field
     * column ignoring case. A null column, an entity with no table info or an unmatched name
     * throws IllegalArgumentException.
     */
    private String checkColumn(String column) {
        TableInfo tableInfo = TableInfoHelper.getTableInfo(getEntityClass());
        if (null != tableInfo && null != column) {
            if (column.equalsIgnoreCase(tableInfo.getKeyColumn())) {
                return column;
            }
            for (TableFieldInfo field : tableInfo.getFieldList()) {
                if (column.equalsIgnoreCase(field.getColumn())) {
                    return column;
                }
            }
        }
        throw new IllegalArgumentException("unknown column: " + column);
    }
}
