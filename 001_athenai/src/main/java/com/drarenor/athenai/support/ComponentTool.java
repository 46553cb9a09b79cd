/*
 * Hands out Hutool Snowflake ids as strings; the generator is built from the configured worker and
 * data-center ids once Spring has injected the properties.
 */
package com.drarenor.athenai.support;

import cn.hutool.core.lang.Snowflake;

import com.drarenor.athenai.prop.AiComponentProperties;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComponentTool implements InitializingBean {

    @Autowired
    private AiComponentProperties properties;

    // 手动实例化 Snowflake
    private Snowflake snowflake;


    public String generateId(){
        // snowflake is null until afterPropertiesSet runs, so this is usable only after bean
        // initialisation.
        return snowflake.nextIdStr();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Built here rather than in a field initializer because properties is only injected after
        // construction.
        this.snowflake = new Snowflake(properties.getWorkerId(), properties.getDataCenterId());
    }

}
