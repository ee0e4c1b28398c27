/*
 * Root node of a parsed expression, whose expression text is each child's expression text
 * concatenated in sibling order with no separator added.
 */
package bof.olap.expression.ast;

import bof.olap.util.NodeType;

public class ExpressionNode extends Node {

	private static final long serialVersionUID = -3970829098302016999L;

	public String getExpressionText() {
		StringBuilder result = new StringBuilder();
		Node node = getFirstChild();
		while (node != null) {
			result.append(node.getExpressionText());
			node = node.getNextSibling();
		}
		return result.toString();
	}

	public NodeType getNodeType() {
		return NodeType.EXPRESSION;
	}

}
