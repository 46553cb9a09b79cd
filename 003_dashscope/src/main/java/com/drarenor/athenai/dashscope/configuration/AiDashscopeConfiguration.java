/*
 * Builds the DashScopeApi client bean from the same api-key property that the model service reads.
 */
package com.drarenor.athenai.dashscope.configuration;

import com.alibaba.cloud.ai.dashscope.api.DashScopeApi;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AiDashscopeConfiguration {

    /**
     * The placeholder has no default, so startup fails if the property is unset.
     */
    @Value("${spring.ai.dashscope.api-key}")
    String apiKey;
    @Bean
    public DashScopeApi dashScopeApi() {
        return DashScopeApi.builder().apiKey(apiKey).build();
    }
}
