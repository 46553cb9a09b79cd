package com.drarenor.athenai.graph.rag.entity;

import lombok.Data;

/**
 * A business domain of the ERP (t_e10_business_domain).
 */
@Data
public class Domain {

    private Long id;
    /**
     * The code that Module.domainCode refers to.
     */
    private String domainCode;
    private String domainName;
}
