package com.drarenor.athenai.nl2sql.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drarenor.athenai.domain.KnowledgeBase;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A business table described for NL2SQL: its prompt is the table's structure.
 */
@EqualsAndHashCode(callSuper = false)
@TableName("t_table_info")
@Data
public class TableInfo extends KnowledgeBase {

    /**
     * The key column's name; lookups go through code and agent instead.
     */
    private String primaryKey;

    /**
     * "table.column=refTable.refColumn" entries joined with "、".
     */
    private String foreignKey;
}
