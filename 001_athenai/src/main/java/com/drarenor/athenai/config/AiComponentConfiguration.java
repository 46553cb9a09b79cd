/*
 * Registers the beans the components share: a TimeTool exposed as a tool callback provider, a
 * message-window ChatMemory sized from properties with a memory advisor over it, the platform
 * embedding model as the primary EmbeddingModel, PostgreSQL paging, and time filling. The
 * embedding bean calls AiEmbeddingService at startup, so a chosen platform without an embedding
 * model stops the context from starting.
 */
package com.drarenor.athenai.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.drarenor.athenai.component.AiEmbeddingService;
import com.drarenor.athenai.prop.AiComponentProperties;
import com.drarenor.athenai.tool.TimeTool;

import java.time.LocalDateTime;

import org.apache.ibatis.reflection.MetaObject;
import org.springframework.ai.chat.client.advisor.MessageChatMemoryAdvisor;
import org.springframework.ai.chat.memory.ChatMemory;
import org.springframework.ai.chat.memory.MessageWindowChatMemory;
import org.springframework.ai.embedding.EmbeddingModel;
import org.springframework.ai.tool.ToolCallbackProvider;
import org.springframework.ai.tool.method.MethodToolCallbackProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * The beans the components take: tools, chat memory, the platform's embedding model, and
 * MyBatis-Plus paging and time fill.
 */
@Configuration
public class AiComponentConfiguration {

    @Bean
    public TimeTool componentTimeTool() {
        return new TimeTool();
    }

    /**
     * The program's own tools; no MCP registry is reached.
     */
    @Bean
    public ToolCallbackProvider loadbalancedMcpSyncToolCallbacks(TimeTool componentTimeTool) {
        // Each @Tool method of the given objects becomes a callback the model can call; more tool
        // objects would be added to this list.
        return MethodToolCallbackProvider.builder().toolObjects(componentTimeTool).build();
    }

    @Bean
    @Primary
    public EmbeddingModel platformEmbeddingModel(AiEmbeddingService aiEmbeddingService) {
        return aiEmbeddingService.embeddingModel();
    }

    @Bean
    public ChatMemory chatMemory(AiComponentProperties properties) {
        // Keeps only the latest defaultChatMemorySize messages of each conversation and evicts
        // older ones.
        return MessageWindowChatMemory.builder().maxMessages(properties.getDefaultChatMemorySize()).build();
    }

    @Bean
    public MessageChatMemoryAdvisor messageChatMemoryAdvisor(ChatMemory chatMemory) {
        // Shares the one ChatMemory bean, the same one AiChatService injects for its per-request
        // memory advisors.
        return MessageChatMemoryAdvisor.builder(chatMemory).build();
    }

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The PostgreSQL dialect gives paged queries that database's limit and offset syntax.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.POSTGRE_SQL));
        return interceptor;
    }

    @Bean
    public MetaObjectHandler timeFillHandler() {
        return new MetaObjectHandler() {
            @Override
            public void insertFill(MetaObject metaObject) {
                // The strict fills only set a property the entity has and that is still null, so a
                // time set by the caller survives.
                strictInsertFill(metaObject, "createTime", LocalDateTime::now, LocalDateTime.class);
                strictInsertFill(metaObject, "updateTime", LocalDateTime::now, LocalDateTime.class);
            }

            @Override
            public void updateFill(MetaObject metaObject) {
                // On update only updateTime changes; createTime keeps the value it got on insert.
                strictUpdateFill(metaObject, "updateTime", LocalDateTime::now, LocalDateTime.class);
            }
        };
    }
}
