package bof.olap.expression.ast;

import bof.olap.util.NodeType;

/**
 * A platform (relational) parameter, token ^P_&lt;id&gt;^. In MDX it is the query parameter of the
 * same id, which the query registers before running (OlapQueryBO.createOltpParameter).
 */
public class ParamNode extends Node {

	private static final long serialVersionUID = 6516071716990512377L;

	public String getParamId() {
		return getText();
	}

	public String getExpressionText() {
		return "^P_" + getParamId() + "^";
	}

	public NodeType getNodeType() {
		return NodeType.PARAM;
	}

	public String toMdxString() {
		return "Parameter(\"" + getText() + "\")";
	}
}
