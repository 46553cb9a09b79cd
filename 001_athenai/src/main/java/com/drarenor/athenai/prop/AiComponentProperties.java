/*
 * Binds settings under the ai.component prefix into one Spring bean, falling back to the field
 * defaults for any key left unset.
 */
package com.drarenor.athenai.prop;

import cn.hutool.core.util.RandomUtil;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "ai.component")
public class AiComponentProperties {

    /**
     * Unless configured, RandomUtil.randomLong(30L) picks a value from 0 to 29, so separate
     * application instances may end up with different ids.
     */
    private long workerId = RandomUtil.randomLong(30L);

    private long dataCenterId = RandomUtil.randomLong(30L);

    private boolean logPromptEnable = false;

    // 默认会话记忆长度
    private int defaultChatMemorySize = 50;

    /**
     * Defaults to the JVM temporary directory from the java.io.tmpdir system property.
     */
    private String tmpDir = System.getProperty("java.io.tmpdir");

    // 模型平台配置
    private ModelPlatform modelPlatform = new ModelPlatform();

    /**
     * Bound from keys under ai.component.model-platform through the modelPlatform field.
     */
    @Data
    public static class ModelPlatform {

        // 默认使用模型平台
        private String primaryModel = "dashscope";

        private String chat;

        private String image;

        private String embedding;
    }
}
