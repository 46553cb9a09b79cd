package com.drarenor.athenai.graph.rag.entity;

import lombok.Data;

/**
 * An entity (table) of a module (t_module_entity), with the comma lists of its field codes and
 * names and its terms.
 */
@Data
public class ModuleEntity {

    private Long id;
    private String entityCode;
    private String entityName;
    /**
     * Serialized as filedCodes, e.g. "DOC_NO,STATUS". setFieldCodes below fills it from column
     * field_codes.
     */
    private String filedCodes;
    private String filedNames;
    private String term;
    private Boolean planEntity;

    /** Column field_codes. */
    public void setFieldCodes(String fieldCodes) {
        // Lets column field_codes map onto filedCodes.
        this.filedCodes = fieldCodes;
    }

    /** Column field_names. */
    public void setFieldNames(String fieldNames) {
        // Lets column field_names map onto filedNames.
        this.filedNames = fieldNames;
    }
}
