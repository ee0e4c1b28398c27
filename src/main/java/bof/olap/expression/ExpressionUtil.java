/*
 * Flattens an expression tree into an ordered list of its content nodes, keeping function nodes
 * whole.
 */
package bof.olap.expression;

import bof.olap.expression.ast.Node;

import java.util.ArrayList;
import java.util.List;

public class ExpressionUtil {
	
	public static List<Node> parseExpressionNode(Node firstNode) {
		List<Node> nodes = new ArrayList<Node>();
		if (firstNode == null) {
			return nodes;
		}
		// EXPRESSION and FUNCTION_PARAM contribute only their children; unlisted types add nothing
		// and end the sibling chain. Example: children TEXT, FUNCTION, PARAM give [TEXT, FUNCTION,
		// PARAM], without the function's arguments.
		switch (firstNode.getNodeType()) {
			case EXPRESSION:
			case FUNCTION_PARAM:
				nodes.addAll(parseExpressionNode(firstNode.getFirstChild()));
				break;
			case TEXT:
			case PARAM:
			case APPARAM:
			case USER_PROP:
			case NAMEDSET:
			case CUSTOMMEMBER:
				nodes.add(firstNode);
				nodes.addAll(parseExpressionNode(firstNode.getNextSibling()));
				break;
			case FUNCTION:
				nodes.add(firstNode);
				nodes.addAll(parseExpressionNode(firstNode.getNextSibling()));
				break;
			case PARAM_IGNORE_AREA:
				nodes.add(firstNode);
				nodes.addAll(parseExpressionNode(firstNode.getFirstChild()));
				nodes.addAll(parseExpressionNode(firstNode.getNextSibling()));
				break;
		}
		return nodes;
	}

}
