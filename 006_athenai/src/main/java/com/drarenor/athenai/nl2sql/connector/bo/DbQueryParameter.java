/*
 * Holds the SQL text an accessor executes, with Lombok accessors.
 */
package com.drarenor.athenai.nl2sql.connector.bo;

import lombok.Data;

@Data
public class DbQueryParameter {

    private String sql;
}
