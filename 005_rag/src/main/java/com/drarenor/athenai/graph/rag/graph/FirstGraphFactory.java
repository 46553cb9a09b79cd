/*
 * Builds a four-step linear "coder" graph around a ChatClient. coding asks the model for code from
 * input, review1 and review2 each ask it to review that code, and execute returns a fixed result.
 * Each LLM step goes through exeLlmNode, which turns the model's text into a one-key state update.
 * reviewComments uses AppendStrategy so the two reviews accumulate, while the other keys are
 * replaced.
 */
package com.drarenor.athenai.graph.rag.graph;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.KeyStrategy;
import com.alibaba.cloud.ai.graph.KeyStrategyFactory;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.action.AsyncNodeAction;
import com.alibaba.cloud.ai.graph.action.NodeAction;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;
import com.alibaba.cloud.ai.graph.state.strategy.AppendStrategy;
import com.alibaba.cloud.ai.graph.state.strategy.ReplaceStrategy;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.chat.prompt.PromptTemplate;

import static com.alibaba.cloud.ai.graph.StateGraph.END;
import static com.alibaba.cloud.ai.graph.StateGraph.START;

public class FirstGraphFactory {
    private static final Logger logger = LoggerFactory.getLogger(FirstGraphFactory.class);


    /**
     * The three LLM node lambdas all capture the same chatClient, which is called once per node
     * per run, three calls in all.
     */
    public static CompiledGraph build(ChatClient chatClient) throws GraphStateException {
        KeyStrategyFactory keyStrategyFactory = () -> {
            HashMap<String, KeyStrategy> map = new HashMap<>();
            map.put("input", new ReplaceStrategy());
            map.put("code", new ReplaceStrategy());
            map.put("reviewComments", new AppendStrategy());
            map.put("executeResult", new ReplaceStrategy());
            return map;
        };

        StateGraph subGraph = new StateGraph("coder", keyStrategyFactory);

        subGraph.addNode("coding", AsyncNodeAction.node_async(state -> {
            logger.info("coding node state:{}", state);
            // A missing input becomes an empty string, so the model is still called with the bare
            // template.
            String input = state.value("input", String.class).orElse("");

            String template = "请根据用户请求生成python代码,不要使用'｛'：{input}";

            PromptTemplate promptTemplate = new PromptTemplate(template);

            Prompt prompt = promptTemplate.create(Map.of("input", input));
            return exeLlmNode(chatClient, prompt, "code");
        }));

        subGraph.addNode("review1", AsyncNodeAction.node_async(state -> {
            logger.info("review1 node state:{}", state);
            // review1 reads only the code written by coding, never earlier comments.
            String code = state.value("code", String.class).orElse("");
            String template = "根据提供的代码进行评审，给出评审意见，以下是代码内容：{code}";

            PromptTemplate promptTemplate = new PromptTemplate(template);
            Prompt prompt = promptTemplate.create(Map.of("code", code));
            return exeLlmNode(chatClient, prompt, "reviewComments");
        }));

        subGraph.addNode("review2", AsyncNodeAction.node_async(state -> {
            logger.info("review2 node state:{}", state);
            // review2 reads the same code as review1 and does not see review1's comments, so the
            // two reviews are independent; its result is appended, not replaced.
            String code = state.value("code", String.class).orElse("");
            String template = "根据提供的代码进行第二次评审，给出评审意见，以下是代码内容：{code}";
            PromptTemplate promptTemplate = new PromptTemplate(template);
            Prompt prompt = promptTemplate.create(Map.of("code", code));
            return exeLlmNode(chatClient, prompt, "reviewComments");
        }));

        subGraph.addNode("execute", AsyncNodeAction.node_async(state -> {
            logger.info("execute node state:{}", state);
            NodeAction node = new NodeAction() {
                @Override
                public Map<String, Object> apply(OverAllState state) throws Exception {
                    // Always reports success without running anything.
                    return Map.of("executeResult", "代码执行成功");
                }
            };
            return node.apply(state);
        }));

        // The edges fix the order coding, review1, review2, execute, so code is written before
        // either review reads it.
        subGraph.addEdge(START, "coding");
        subGraph.addEdge("coding", "review1");
        subGraph.addEdge("review1", "review2");
        subGraph.addEdge("review2", "execute");
        subGraph.addEdge("execute", END);

        return subGraph.compile();
    }

    /**
     * Makes one blocking call and takes the text of the first generation from the response. Map.of
     * rejects nulls, so a null text throws NullPointerException.
     */
    private static Map<String, Object> exeLlmNode(ChatClient chatClient, Prompt prompt, String outputKey) {
        ChatResponse response = chatClient.prompt(prompt).call().chatResponse();
        String result = response.getResult().getOutput().getText();
        return Map.of(outputKey, result);
    }
}
