/*
 * Holds one shared template; {context} and {query} must both be supplied when it is rendered, and
 * the instruction limits answers to that context.
 */
package com.drarenor.athenai.constant;

import org.springframework.ai.chat.prompt.PromptTemplate;

public class Prompts {

    public static final PromptTemplate CONTEXT_QUERY_PROMPT_TEMPLATE = new PromptTemplate("""
            上下文信息如下:
            ---------------------
            {context}
            ---------------------
            请根据上下文信息回答问题,上下文中没有答案时直接说明不知道.
            问题: {query}
            """);
}
