package com.drarenor.athenai.nl2sql.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athenai.domain.KnowledgeBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A column of a business table; foreignKey is the "refTable.refColumn" it points at.
 */
@EqualsAndHashCode(callSuper = false)
@TableName("t_column_info")
@Data
public class ColumnInfo extends KnowledgeBase {

    /**
     * Looked up together with the agent by findByTableCode and deleteByTable.
     */
    private String tableName;

    private String dbType;

    private String foreignKey;
}
