/*
 * Compiles the "simpleNl2sqlGraph" state graph once at construction and runs it synchronously. The
 * caller's map becomes the initial state and the final state's data is returned.
 */
package com.drarenor.athenai.nl2sql2;

import com.alibaba.cloud.ai.graph.CompiledGraph;
import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.StateGraph;
import com.alibaba.cloud.ai.graph.exception.GraphRunnerException;
import com.alibaba.cloud.ai.graph.exception.GraphStateException;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SimpleSqlGraphService {


    private final CompiledGraph nl2sqlGraph;

    public SimpleSqlGraphService(@Qualifier("simpleNl2sqlGraph") StateGraph stateGraph) throws GraphStateException {
        this.nl2sqlGraph = stateGraph.compile();
        // This caps the number of steps a single run may take at 100.
        this.nl2sqlGraph.setMaxIterations(100);

    }

    public Map<String, Object> invoke(Map<String, Object> params) throws GraphRunnerException {
        System.out.println(Thread.currentThread().getName() + " running graph " + params);
        Optional<OverAllState> result = this.nl2sqlGraph.invoke(params);
        // Optional.get throws NoSuchElementException when the run yields no final state.
        return result.get().data();
    }

    public CompiledGraph getNl2sqlGraph() {
        return nl2sqlGraph;
    }

}
