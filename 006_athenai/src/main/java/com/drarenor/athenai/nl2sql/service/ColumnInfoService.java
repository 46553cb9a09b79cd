/*
 * MyBatis-Plus service for column records where each method forwards to the mapper method of the
 * same name, always passing the agent along with the code, codes or table.
 */
package com.drarenor.athenai.nl2sql.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athenai.nl2sql.entity.ColumnInfo;
import com.drarenor.athenai.nl2sql.mapper.ColumnInfoMapper;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * <p>
 * 字段信息 服务实现类
 * </p>
 */
@Service
public class ColumnInfoService extends ServiceImpl<ColumnInfoMapper, ColumnInfo> {
    public ColumnInfo findByCode(String code, String agent) {
        return baseMapper.findByCode(code, agent);
    }

    public List<ColumnInfo> findByCodes(List<String> codes, String agent) {
        return baseMapper.findByCodes(codes, agent);
    }

    public List<ColumnInfo> findByTableCode(String table, String agent) {
        return baseMapper.findByTableCode(table, agent);
    }

    /**
     * Both delete methods return the mapper's Integer result unchanged, and neither touches
     * records of other agents unless the mapper query does.
     */
    public Integer deleteByCode(String code, String agent) {
        return baseMapper.deleteByCode(code, agent);
    }

    public Integer deleteByTable(String table, String agent) {
        return baseMapper.deleteByTable(table, agent);
    }
}
