package com.drarenor.athenai.graph.rag.entity;

import lombok.Data;

/**
 * A user role (t_role).
 */
@Data
public class Role {

    private Long id;
    /**
     * Role code, with roleName as the text shown.
     */
    private String roleCode;
    private String roleName;
}
