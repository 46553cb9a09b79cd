/*
 * Exposes one Spring AI tool method that takes a SQL string written by the model and runs it
 * through the injected E10DbService. The rows are printed to standard output as a Markdown table
 * for debugging. The same rows are then serialized by Jackson and returned as a JSON array string,
 * and serialization errors surface as unchecked exceptions.
 */
package com.drarenor.athenai.graph.rag.tools;

import com.drarenor.athenai.graph.rag.service.E10DbService;
import com.drarenor.athenai.graph.rag.utils.TablePrinter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ERP数据库查询工具（Function Calling Tool）。
 * <p>
 * 为AI模型提供从ERP数据库查询业务数据的能力。
 */
@Service
public class E10DbTool {

    /**
     * ERP数据库查询服务，执行SQL并返回结果。
     */
    @Autowired
    private E10DbService e10DbService;

    /**
     * 从ERP数据库查询业务数据。
     * <p>
     * 执行流程：执行SQL → 结果转Markdown表格（便于日志查看）→ 结果转JSON返回给大模型。
     *
     * @param sql SQL查询语句
     * @return JSON格式的查询结果
     */
    @Tool(description = "从ERP数据库查询业务数据")
    public String queryDataFromDb(@ToolParam(description = "SQL查询语句") String sql) {
        // The SQL is logged and passed to the service unchanged, with no checks here.
        System.out.println("functionCall tool: queryDataFromDb: " + sql);

        // 执行SQL查询
        List<Map<String, Object>> result = e10DbService.query(sql);

        // 将查询结果转换为Markdown表格格式打印，便于调试查看
        String resultString = TablePrinter.printMarkdownTable(result);
        System.out.println("查询结果：\n" + resultString);

        // 将查询结果转换为JSON字符串，返回给大模型
        JSONArray jsonArray = new JSONArray();
        // This is returned only once Jackson succeeds; for an empty row list it becomes "[]".
        String jsonString = "";
        try {
            ObjectMapper mapper = new ObjectMapper();
            jsonString = mapper.writeValueAsString(result);
            System.out.println("jsonString: " + jsonString);
            jsonArray = new JSONArray(jsonString);
        } catch (JsonProcessingException e) {
            // Checked exceptions are wrapped so the tool method keeps a plain signature, and a
            // failure reaches the caller instead of an empty string being returned.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return jsonString;
    }
}
