/*
 * Lombok-generated data holder for one column: its database type, name, descriptive texts,
 * reference names, an E10logicalFk and a list of E10DicProperty entries.
 */
package com.drarenor.athenai.nl2sql2.dto;

import java.util.List;

import lombok.Data;

@Data
public class E10Column {

    private String dbType;
    private String name;
    private String description;
    private String fieldMeaning;
    private String referenceToName;
    private String referenceToNameProperty;
    private E10logicalFk logicalFk;
    private List<E10DicProperty> dicPropertyList;
}
