/*
 * Recursive filter node that adds an operator and child conditions to FieldMeta. Generated equals
 * and hashCode ignore the inherited fields.
 */
package com.drarenor.athenai.domain;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class Condition extends FieldMeta{

    /**
     * 操作符
     */
    private String op;

    /**
     * and 或子查询
     */
    private List<Condition> conditions;

}
