/*
 * Parameter node whose token text is the parameter id, rendered as ^O_id^ in expression text and
 * as MDX Parameter("id").
 */
package bof.olap.expression.ast;

import bof.olap.util.NodeType;

public class APParamNode extends Node {

	private static final long serialVersionUID = 832658819578686965L;

	public String getParamId() {
		return getText();
	}

	public String getExpressionText() {
		return "^O_" + getParamId() + "^";
	}

	public NodeType getNodeType() {
		return NodeType.APPARAM;
	}

	public String toMdxString() {
		return "Parameter(\"" + getText() + "\")";
	}
}
