package bof.olap.expression.ast;

import bof.olap.util.NodeType;

/**
 * A region ^[ ... ]^ around other nodes. The walkers list its children after it, so its own MDX is
 * empty.
 */
public class ParamIgnoreAreaNode extends Node {

	private static final long serialVersionUID = 2282843700262331062L;

	public String getExpressionText() {
		StringBuilder sb = new StringBuilder("^[");
		for (Node node = getFirstChild(); node != null; node = node.getNextSibling()) {
			sb.append(node.getExpressionText());
		}
		return sb.append("]^").toString();
	}

	public NodeType getNodeType() {
		return NodeType.PARAM_IGNORE_AREA;
	}

	public String toMdxString() {
		return "";
	}
}
