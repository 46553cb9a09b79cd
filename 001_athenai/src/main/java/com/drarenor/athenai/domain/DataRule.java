/*
 * Holds a required flag and an expression string, with Lombok-generated accessors, equals and
 * toString.
 */
package com.drarenor.athenai.domain;

import lombok.Data;

@Data
public class DataRule {

    //是否必填
    private Boolean required;

    //表达式
    private String expression;

}
