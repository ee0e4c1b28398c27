package bof.olap.expression.ast;

import bof.olap.util.NodeType;

/**
 * Plain MDX text between tokens; a line break is a text node of its own.
 */
public class TextNode extends Node {

	private static final long serialVersionUID = -2906284371549166214L;

	public String getExpressionText() {
		return getText();
	}

	public NodeType getNodeType() {
		return NodeType.TEXT;
	}

	public String toMdxString() {
		return getText();
	}
}
