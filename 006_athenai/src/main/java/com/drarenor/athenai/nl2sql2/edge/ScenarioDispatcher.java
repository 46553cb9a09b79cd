/*
 * Graph edge that chooses the next node from the scenario-match flag in shared state. A true flag
 * sends control to the scenario-parse node; false sends it to the general-process node.
 */
package com.drarenor.athenai.nl2sql2.edge;

import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_GENERAL_PROCESS;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.NODE_SCENARIO_PARSE;
import static com.drarenor.athenai.nl2sql2.SimpleSqlConstants.STATE_SCENARIO_MATCH;

import com.alibaba.cloud.ai.graph.OverAllState;
import com.alibaba.cloud.ai.graph.action.EdgeAction;

public class ScenarioDispatcher implements EdgeAction {

    @Override
    public String apply(OverAllState state) throws Exception {

        // The default of false means a state with no flag also routes to the general-process node.
        var matchScenario = state.value(STATE_SCENARIO_MATCH, false);

        if (matchScenario) {
            return NODE_SCENARIO_PARSE;
        } else {
            return NODE_GENERAL_PROCESS;
        }
    }
}
