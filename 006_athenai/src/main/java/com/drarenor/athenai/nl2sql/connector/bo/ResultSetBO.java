package com.drarenor.athenai.nl2sql.connector.bo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A query's column labels and its rows, each row a map from label to value text.
 */
@Data
public class ResultSetBO {

    /**
     * Column labels in select order; each row map uses them as keys.
     */
    private List<String> column;

    private List<Map<String, String>> data;
}
