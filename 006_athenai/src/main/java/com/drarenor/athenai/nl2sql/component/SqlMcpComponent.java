package com.drarenor.athenai.nl2sql.component;

import com.drarenor.athenai.nl2sql.service.Nl2SqlService;

import org.springframework.ai.chat.model.ToolContext;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;

/**
 * Business data queries as a tool: the question is turned into SQL and run on the agent's
 * database; the agent comes from the tool context.
 */
public class SqlMcpComponent {

    private final Nl2SqlService nl2SqlService;

    public SqlMcpComponent(Nl2SqlService nl2SqlService) {
        this.nl2SqlService = nl2SqlService;
    }

    @Tool(description = "通过生成并执行sql查询业务数据,需要提供比较完善的语义")
    public String businessQuery(@ToolParam(description = "查询的描述") String query, ToolContext toolContext) throws Exception {
        // The caller must put the agent into the tool context under the key "agent"; without it,
        // null is passed on as the agent.
        String agent = (String) toolContext.getContext().get("agent");
        return nl2SqlService.nl2sql(agent, query);
    }
}
