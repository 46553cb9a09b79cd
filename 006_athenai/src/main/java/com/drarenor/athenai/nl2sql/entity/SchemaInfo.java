/*
 * Maps one agent's business database settings to t_schema_info. Extending DbConfig lets a row go
 * wherever a DbConfig is expected, such as an Accessor.
 */
package com.drarenor.athenai.nl2sql.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The business database of one agent.
 */
@EqualsAndHashCode(callSuper = true)
@TableName("t_schema_info")
@Data
public class SchemaInfo extends DbConfig {

    @TableId(value = "id", type = IdType.AUTO)
    private Long id;

    private String agent;
}
