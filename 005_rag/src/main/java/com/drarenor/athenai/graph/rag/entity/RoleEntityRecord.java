package com.drarenor.athenai.graph.rag.entity;

/**
 * Links a role to an entity and its fields; field_codes and field_names are comma-separated lists.
 */
public record RoleEntityRecord(
        long id,        // id
        String role_code,         // 角色编码
        String role_name,         // 角色名称
        String entity_code,       // 实体编码
        String entity_name,       // 实体名称
        String field_codes,       // 实体字段编码（逗号分隔）
        String field_names,       // 实体字段名称（逗号分隔）
        String term    // 实体的相关术语
) {}
