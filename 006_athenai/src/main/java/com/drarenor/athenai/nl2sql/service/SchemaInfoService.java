/*
 * MyBatis-Plus service for schema records whose one extra lookup fetches the schema record of a
 * single agent through the mapper.
 */
package com.drarenor.athenai.nl2sql.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.drarenor.athenai.nl2sql.entity.SchemaInfo;
import com.drarenor.athenai.nl2sql.mapper.SchemaInfoMapper;

import org.springframework.stereotype.Service;

/**
 * <p>
 * Schema 信息 服务实现类
 * </p>
 *
 */
@Service
public class SchemaInfoService extends ServiceImpl<SchemaInfoMapper, SchemaInfo> {

    public SchemaInfo getSchemaInfoByAgent(String agent) {
        return baseMapper.getSchemaInfoByAgent(agent);
    }
}
