/*
 * Exposes HTTP endpoints under "testcomp" that call the chat and embedding components directly,
 * with no other processing. One handler returns a fixed reply. Two forward a query to the chat
 * service, either as a single call or as a server-sent-event stream. Two more write to and search
 * a knowledge store, and both pass the same fixed agent key to the embedding service.
 */
package com.drarenor.athenai.controller;

import com.drarenor.athenai.component.AiChatService;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.domain.AiRequest;
import com.drarenor.athenai.domain.KnowledgeBase;
import com.drarenor.athenai.tool.TimeTool;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.UUID;

import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("testcomp")
public class TestComponentController {

    @Autowired
    AiChatService aiChatService;

    @Autowired
    AiEmbeddingService aiEmbeddingService;

    /**
     * Key shared by addKnowledge and searchKnowledge, so both hand the same value to the embedding
     * service.
     */
    String agent = "agent01";

    @Autowired
    TimeTool componentTimeTool;

    @Autowired
    @Qualifier("loadbalancedMcpSyncToolCallbacks")
    ToolCallbackProvider tools;

    @Autowired
    EmbeddingModel embeddingModel;

    @RequestMapping("test")
    @GetMapping
    public Object test(@RequestBody AiRequest request) {
        return "ok";
    }

    @RequestMapping("test01")
    @GetMapping
    public Object test01(@RequestParam(value = "query", defaultValue = "Tell me a joke") String query) {
        // When no query parameter is given, the prompt is "Tell me a joke". The chat service's
        // result is returned as-is for Spring to serialize.
        return aiChatService.simpleCall(query);
    }

    @GetMapping(value = "test02",produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public Flux<String> test02(@RequestParam(value = "query", defaultValue = "你好，很高兴认识你，能简单介绍一下自己吗？") String query, HttpServletResponse response) {
        // UTF-8 is set on the servlet response before the stream starts, so the Chinese default
        // prompt and the streamed text are encoded consistently.
        response.setCharacterEncoding("UTF-8");
        // Wraps the raw query with AiRequest.create and returns the Flux unchanged. Under
        // text/event-stream, each emitted string is written as its own event as it arrives.
        return aiChatService.callStreamContent(AiRequest.create(query));
    }

    @RequestMapping("addKnowledge")
    @GetMapping
    public Object addKnowledge(@RequestParam(value = "query", defaultValue = "Tell me a joke") String query) {
        KnowledgeBase kb=new KnowledgeBase();
        // A fresh random UUID gives every call a distinct code.
        kb.setCode(UUID.randomUUID().toString());
        kb.setDescription(query);
        kb.setType("table");
        kb.setName("库存表");
        // This replaces the description set from the query above, so every call stores the same
        // fixed table text and the query does not change the entry's content.
        kb.setDescription(
"""
### 库存表
* 模型code：inventories_oms
* 模型名称：库存表
* 功能：
#### 模型定义
| 字段ID |字段显示名称| 数据类型 | 字段长度 | 必填 | 唯一 | 主键 | 自增 | 默认值 | 关联信息 | 字典内容/枚举 | 说明 |
|--------|----------|----------|----------|------|------|------|------|--------|----------|----------|------|
| inventories_oms_id | inventories主键 | BIGINT | 20 | 是 | 是 | 是 | 是 |  |  |  | 系统自动生成的主键标识，用于唯一标识库存记录 |
| inventory_id | 库存编号 | VARCHAR | 100 | 是 | 是 | 否 | 否 |  |  |  | 库存记录的唯一标识编号，用于区分不同库存记录 |
| current_stock | 实际库存量 | INT | 11 | 否 | 否 | 否 | 否 |  |  |  | 当前实际可用的库存数量 |
| locked_stock | 被锁定库存 | INT | 11 | 否 | 否 | 否 | 否 |  |  |  | 已被订单锁定、暂不可用的库存数量 |
| in_transit_stock | 在途库存 | INT | 11 | 否 | 否 | 否 | 否 |  |  |  | 正在运输途中、尚未到达的库存数量 |
| safety_stock | 最低库存量 | INT | 11 | 否 | 否 | 否 | 否 |  |  |  | 安全库存阈值，低于此数量需要补货 |
| product_id | 产品编号 | VARCHAR | 100 | 否 | 否 | 否 | 否 |  | 关联表：product_table_oms.product_id |  | 外键。关联到产品表的产品ID，标识库存对应的产品 |
| warehouse_id | 仓库编号 | VARCHAR | 100 | 否 | 否 | 否 | 否 |  | 关联表：warehouse_table_oms.warehouse_id |  | 外键。关联到仓库表的仓库ID，标识库存所在的仓库位置 |
| tenantsid | 租户sid | BIGINT | 20 | 是 | 否 | 否 | 否 |  |  |  | 系统租户标识，用于多租户系统数据隔离 |
| tenant_id | 租户Id | VARCHAR | 50 | 否 | 否 | 否 | 否 |  |  |  | 租户的唯一标识编号 |
| create_by | 创建者 | VARCHAR | 50 | 否 | 否 | 否 | 否 |  |  |  | 记录创建者的标识信息 |
| create_date | 创建时间 | DATETIME |  | 否 | 否 | 否 | 否 |  |  |  | 记录的创建时间戳 |
| modified_by | 修改者 | VARCHAR | 50 | 否 | 否 | 否 | 否 |  |  |  | 最后修改记录的操作用户标识 |
| modified_date | 修改时间 | DATETIME |  | 否 | 否 | 否 | 否 |  |  |  | 记录的最后修改时间戳 |
| creator_name | 创建者名称 | VARCHAR | 40 | 否 | 否 | 否 | 否 |  |  |  | 创建者的显示名称 |
| modifier_name | 修改者名称 | VARCHAR | 40 | 否 | 否 | 否 | 否 |  |  |  | 最后修改者的显示名称 |
""");
        // List.of wraps the single entry in an immutable one-element list.
        aiEmbeddingService.addKnowledge(agent,List.of(kb));
        return "ok";
    }

    @RequestMapping("searchKnowledge")
    @GetMapping
    public Object searchKnowledge(@RequestParam(value = "query", defaultValue = "Tell me a joke") String query) {
        // The query parameter is the search text and also defaults to "Tell me a joke"; the
        // service result is returned directly.
        return aiEmbeddingService.searchDocuments(agent, query);
    }

}
