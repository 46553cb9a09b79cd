package com.drarenor.athenai.nl2sql2.dto;

import lombok.Data;

/**
 * One value of a column's dictionary and its display name.
 */
@Data
public class E10DicProperty {

    /**
     * The stored value; displayName is how it is shown.
     */
    private String id;
    private String displayName;
}
