/*
 * Looks up the extension records of one table's fields and indexes them by field name.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.TableFieldExtDao;
import com.drarenor.athenai.graph.rag.entity.TableFieldExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TableFieldExtService {
    @Autowired
    private TableFieldExtDao tableFieldExtDao;

    public Map<String, TableFieldExt> getTableFieldExts(String tableName) {
        Map<String, TableFieldExt> tableFieldExtMap = new HashMap<>();
        List<TableFieldExt> tableFieldExts = tableFieldExtDao.getTableFieldExts(tableName);
        // An empty lookup yields an empty map; if two records share a field name, the later one
        // replaces the earlier.
        for (TableFieldExt tableFieldExt : tableFieldExts) {
            tableFieldExtMap.put(tableFieldExt.getFieldName(), tableFieldExt);
        }
        return tableFieldExtMap;
    }
}
