/*
 * Empty abstract base that adds nothing to NodeAction; subclasses must supply apply themselves.
 */
package com.drarenor.athenai.nl2sql2.node;

import com.alibaba.cloud.ai.graph.action.NodeAction;

public abstract class AbstractSimpleNodeAction implements NodeAction {
}
