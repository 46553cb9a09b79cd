/*
 * Builds schema text for prompts from stored table metadata. Each stored record holds a table's
 * description text plus JSON arrays naming its sub tables and foreign-key tables. The methods look
 * those names up in turn and append their text after the main table. An unknown main table yields
 * an empty string, and listed names with no stored record are skipped.
 */
package com.drarenor.athenai.graph.rag.service;

import com.drarenor.athenai.graph.rag.dao.TableMetaDao;
import com.drarenor.athenai.graph.rag.entity.TableMeta;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TableMetaService {

    Logger log = LoggerFactory.getLogger(TableMetaService.class);

    @Autowired
    private TableMetaDao tableMetaDao;

    public String getTableMeta(String tableName) {
        TableMeta tableMeta = tableMetaDao.getTableMetaByName(tableName);
        // Empty string, not null, when the table is unknown.
        return tableMeta == null ? "" : tableMeta.getMetastr();
    }

    public String getTableMetaWithSubTables(String tableName) {
        TableMeta tableMeta = tableMetaDao.getTableMetaByName(tableName);
        StringBuffer tableMetaStr = new StringBuffer();
        if(tableMeta != null) {
            tableMetaStr.append(tableMeta.getMetastr());
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Sub tables are stored as a JSON array of names such as ["a","b"]; if it doesn't
                // parse, the error is logged and only the main table's text is returned.
                List<String> list = mapper.readValue(tableMeta.getSubTables(), new TypeReference<List<String>>() {});
                for (String subTable : list) {
                    TableMeta subTableMeta = tableMetaDao.getTableMetaByName(subTable);
                    if (subTableMeta != null) {
                        // Each found sub table is separated from the previous text by three
                        // newlines.
                        tableMetaStr.append("\n\n\n").append(subTableMeta.getMetastr());
                    }
                }
            }catch (JsonProcessingException e) {
                log.error("getTableMetaWithSubTables error: {}", e.getMessage());
            }
        }
        return tableMetaStr.toString();
    }


    /**
     * Like getTableMetaWithSubTables but also adds foreign-key tables, with a heading line before
     * each non-empty group. E.g. sub tables ["s1"] and no foreign keys give the main text, two
     * newlines, the sub-table heading, then s1's text and a newline.
     */
    public String getTableMetaWithSubAndFkTable(String tableName) {
        TableMeta tableMeta = tableMetaDao.getTableMetaByName(tableName);
        StringBuffer tableMetaStr = new StringBuffer();
        if(tableMeta != null) {
            tableMetaStr.append(tableMeta.getMetastr());
            try {
                ObjectMapper mapper = new ObjectMapper();
                List<String> subTableList = mapper.readValue(tableMeta.getSubTables(), new TypeReference<List<String>>() {});
                if(subTableList.size() > 0) {
                    tableMetaStr.append("\n\n").append("-- 子表信息如下：\n");
                }
                for (String subTable : subTableList) {
                    TableMeta subTableMeta = tableMetaDao.getTableMetaByName(subTable);
                    if (subTableMeta != null) {
                        tableMetaStr.append(subTableMeta.getMetastr()).append("\n");
                    }
                }

                // Parsed after the sub tables are appended, so a foreign-key list that fails to
                // parse still leaves the main and sub-table text in the result.
                List<String> fkTableList = mapper.readValue(tableMeta.getFkTables(), new TypeReference<List<String>>() {});
                if(fkTableList.size() > 0) {
                    tableMetaStr.append("\n\n").append("-- 外键表信息如下：\n");
                }
                for (String fkTable : fkTableList) {
                    TableMeta fkTableMeta = tableMetaDao.getTableMetaByName(fkTable);
                    if (fkTableMeta != null) {
                        tableMetaStr.append(fkTableMeta.getMetastr()).append("\n");
                    }
                }

            }catch (JsonProcessingException e) {
                log.error("getTableMetaWithSubAndFkTable error: {}", e.getMessage());
            }
        }
        return tableMetaStr.toString();
    }
}
