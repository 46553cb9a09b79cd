/*
 * Each call opens its own JDBC connection, runs the SQL as a plain Statement and copies the result
 * into a ResultSetBO of column labels and text rows. Try-with-resources closes the result set,
 * statement and connection whether the call returns or throws.
 */
package com.drarenor.athenai.nl2sql.connector.accessor;

import com.drarenor.athenai.nl2sql.connector.bo.DbQueryParameter;
import com.drarenor.athenai.nl2sql.connector.bo.ResultSetBO;
import com.drarenor.athenai.nl2sql.connector.config.DbConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * The accessor for the mysql dialect: runs the SQL over JDBC on the database the DbConfig names.
 */
@Component
public class MysqlAccessor implements Accessor {

    @Override
    public String getDbAccessorType() {
        return "mysql";
    }

    @Override
    public ResultSetBO executeSqlAndReturnObject(DbConfig dbConfig, DbQueryParameter param) throws Exception {
        try (Connection connection = DriverManager.getConnection(dbConfig.getUrl(), dbConfig.getUsername(), dbConfig.getPassword());
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(param.getSql())) {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            // JDBC indexes start at 1. Labels, which give a column's alias when the SQL sets one,
            // become the row keys, so two columns with one label share a key and the later value
            // wins.
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Map<String, String>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 1; i <= columns.size(); i++) {
                    // getString turns every column type into text and keeps SQL NULL as null,
                    // which MdTableGenerator prints as an empty cell.
                    row.put(columns.get(i - 1), rs.getString(i));
                }
                rows.add(row);
            }
            ResultSetBO result = new ResultSetBO();
            result.setColumn(columns);
            result.setData(rows);
            return result;
        }
    }
}
