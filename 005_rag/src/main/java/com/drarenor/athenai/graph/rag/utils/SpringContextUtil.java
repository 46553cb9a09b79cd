package com.drarenor.athenai.graph.rag.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create (the graph factories) the program's beans.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    /**
     * Static, and set only once Spring creates this component. getBean before then throws
     * NullPointerException.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // A later context replaces an earlier one.
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }
}
