/*
 * Builds the NL2SQL prompt templates: SQL generation as a system part and a user part, repair of a
 * failed SQL, table choice from table summaries, and keyword extraction from a table's structure.
 * Each call returns a new PromptTemplate, so filling one leaves the others untouched.
 */
package com.drarenor.athenai.nl2sql.constant;

import org.springframework.ai.chat.prompt.PromptTemplate;

/**
 * The NL2SQL prompts.
 */
public class PromptConstant {

    /**
     * Variables: dialect.
     */
    public static PromptTemplate sql_generator_system() {
        // The reply must be JSON with sql and tables fields, the same names SqlResultDo has, and
        // only SELECT statements are asked for.
        return new PromptTemplate("""
                你是一个{dialect}数据库专家,根据用户问题和数据库表结构生成一条正确的SQL查询语句.
                要求:
                1. 只生成SELECT语句,表名和字段名只用表结构中给出的.
                2. 以JSON格式输出,包含sql(SQL语句)和tables(用到的表名数组)两个字段,不要输出其他内容,格式参考样例.
                """);
    }

    /**
     * Variables: question, schema_info, evidence, eg.
     */
    public static PromptTemplate sql_generator_user() {
        // eg supplies the sample that the system part points to for the JSON format.
        return new PromptTemplate("""
                【数据库表结构】
                {schema_info}
                【业务知识】
                {evidence}
                【样例】
                {eg}
                【问题】
                {question}
                """);
    }

    /**
     * Variables: dialect, question, schema_info, error_sql, error_message.
     */
    public static PromptTemplate getSqlErrorFixerPromptTemplate() {
        // Unlike generation, this reply is bare SQL, not JSON.
        return new PromptTemplate("""
                你是一个{dialect}数据库专家,下面的SQL执行出错,请根据表结构和错误信息修正它,只输出修正后的SQL,不要输出其他内容.
                【数据库表结构】
                {schema_info}
                【问题】
                {question}
                【错误SQL】
                {error_sql}
                【错误信息】
                {error_message}
                """);
    }

    /**
     * Variables: query, schema.
     */
    public static PromptTemplate sql_retrive_table_from_summary() {
        return new PromptTemplate("""
                请根据用户问题,从下面的数据表摘要中选出回答问题要用到的表,以JSON数组输出表名,如["MO","ITEM"],不要输出其他内容.
                【数据表摘要】
                {schema}
                【问题】
                {query}
                """);
    }

    /**
     * Variables: question.
     */
    public static PromptTemplate nl2sql_table2Keyword() {
        // Despite its name, question receives a table's structure here; the reply is
        // comma-separated keywords.
        return new PromptTemplate("""
                请从下面的数据表结构中提炼出表名、业务含义和主要字段的关键字,以逗号分隔输出,不要输出其他内容.
                {question}
                """);
    }
}
