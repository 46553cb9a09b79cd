/*
 * Exposes scenario-based querying as an AI tool. The model supplies only the query text, the agent
 * is taken from the tool context under the key "agent", and ScenarioParseService.scenarioQuery
 * produces the SqlResultDo returned to the model.
 */
package com.drarenor.athenai.nl2sql2;

import com.drarenor.athenai.nl2sql.dto.SqlResultDo;
import com.drarenor.athenai.nl2sql2.service.ScenarioParseService;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;

public class Nl2sqlMcpTool2 {

    ScenarioParseService scenarioParseService;
    public Nl2sqlMcpTool2(ScenarioParseService scenarioParseService) {
        this.scenarioParseService = scenarioParseService;
    }

    @Tool(description = "提供对业务的查询操作,需要提供比较完善的语义")
    public SqlResultDo simpleNl2Sql2(@ToolParam(description = "执行查询的描述") String query,
                                    ToolContext toolContext) throws Exception {
        // When the context has no "agent" entry, the cast yields null and that null is passed on
        // to scenarioQuery.
        String agent = (String)toolContext.getContext().get("agent");
        System.out.println("invoke Nl2sqlMcpTool2 mcp tool, query:"+query);
        return scenarioParseService.scenarioQuery(agent, query);
    }
}
