package com.drarenor.athenai.graph.rag.entity;

import java.util.List;

import lombok.Data;

/**
 * A module of a domain (t_e10_module); entitys is the comma list of its entity codes, and
 * moduleEntitys holds those entities once read.
 */
@Data
public class Module {

    private Long id;
    private String moduleCode;
    private String moduleName;
    private String domainCode;
    /**
     * Comma separated, with a space after each comma in places: "MO, ITEM".
     */
    private String entitys;
    private Integer entityCount;
    private List<ModuleEntity> moduleEntitys;
}
