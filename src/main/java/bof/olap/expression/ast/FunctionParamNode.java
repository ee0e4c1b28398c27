/*
 * Argument node of a function call, whose expression text concatenates its children and which can
 * strip blank text around its content.
 */
package bof.olap.expression.ast;

import bof.olap.util.NodeType;

import java.util.ArrayList;
import java.util.List;

public class FunctionParamNode extends Node {
	
	private static final long serialVersionUID = -8279573300434298104L;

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
		return NodeType.FUNCTION_PARAM;
	}
	
	/**
	 * Returns true when the argument holds nothing but blank text. Leading TextNodes are trimmed
	 * and skipped while empty; trailing ones are trimmed and cut off after the last non-empty
	 * node. Example: [" ", "a ", PARAM, " "] becomes ["a", PARAM].
	 */
	public boolean clearEmptyParam() {
		//删除参数字符串前面的空白字符
		Node node = this.getFirstChild();
		// A non-text node also ends this scan and becomes the first child untouched.
		while (node != null && node instanceof TextNode) {
			node.setText(node.getText().trim());
			if (node.getText().length() != 0) {
				break;
			}
			node = node.getNextSibling();
		}
		if (node == null) {
			return true;
		}
		this.setFirstChild(node);
		//删除参数字符串后面的空白符
		List<Node> children = new ArrayList<Node>();
		node = node.getNextSibling();
		while (node != null) {
			children.add(node);
			node = node.getNextSibling();
		}
		int i;
		for (i = children.size() - 1; i >= 0; i--) {
			node = children.remove(i);
			if (node instanceof TextNode) {
				node.setText(node.getText().trim());
				if (node.getText().length() != 0) {
					break;
				}
			} else {
				break;
			}
		}
		if (i < 0) {
			return this.getFirstChild() == null;
		} else {
			node.setNextSibling(null);
			return false;
		}
	}

}
