package bof.olap.expression.ast;

import antlr.CommonAST;

import bof.olap.util.NodeType;

/**
 * A node of a parsed expression (see ExpressionBuilder): children and siblings are Nodes.
 */
public abstract class Node extends CommonAST {

	private static final long serialVersionUID = 4164425270355454412L;

	public Node getFirstChild() {
		return (Node) super.getFirstChild();
	}

	public Node getNextSibling() {
		return (Node) super.getNextSibling();
	}

	/**
	 * The index-th child, null when there are fewer children.
	 */
	public Node getChild(int index) {
		Node node = getFirstChild();
		for (int i = 0; i < index && node != null; i++) {
			node = node.getNextSibling();
		}
		return node;
	}

	public abstract NodeType getNodeType();

	/**
	 * The node in expression-language text, tokens included (what ExpressionBuilder reads back).
	 */
	public abstract String getExpressionText();

	/**
	 * The node as MDX: by default its children's MDX joined.
	 */
	public String toMdxString() {
		StringBuilder sb = new StringBuilder();
		for (Node node = getFirstChild(); node != null; node = node.getNextSibling()) {
			sb.append(node.toMdxString());
		}
		return sb.toString();
	}

	/**
	 * Drops empty function parameters below this node; true when this node itself is empty and
	 * should be dropped by its parent.
	 */
	public boolean clearEmptyParam() {
		return false;
	}
}
