/*
 * Node for a function call whose children are its argument nodes: it regenerates ^F_name(args)^
 * text, prunes empty arguments, and builds MDX through the function class of that name.
 */
package bof.olap.expression.ast;

import bof.BOFException;
import bof.olap.query.IFunctionOlapQueryBOAware;
import bof.olap.query.OlapQueryBO;
import bof.olap.util.NodeType;

import com.galtanor.GaltaNorErrorCode;
import com.galtanor.expression.function.Function;

public class FunctionNode extends Node {

	private static final long serialVersionUID = -7665678901709452251L;

	public String getExpressionText() {
		StringBuilder result = new StringBuilder();
		result.append("^F_").append(getText()).append("(");
		Node node = getFirstChild();
		while (node != null) {
			result.append(node.getExpressionText()).append(',');
			node = node.getNextSibling();
		}
		// With no arguments the last char is '(', so nothing is cut and the result is ^F_name()^.
		if (result.charAt(result.length() - 1) == ',') {
			result.setLength(result.length() - 1);
		}
		result.append(")^");
		return result.toString();
	}

	public NodeType getNodeType() {
		return NodeType.FUNCTION;
	}

	/**
	 * Unlinks each argument whose clearEmptyParam reports it empty; always returns false, so a
	 * parent never removes the function itself.
	 */
	public boolean clearEmptyParam() {
		Node node = getFirstChild();
		Node lastParam = null;
		while (node != null) {
			if (node.clearEmptyParam()) {
				if (lastParam == null) {
					this.setFirstChild(node.getNextSibling());
				} else {
					lastParam.setNextSibling(node.getNextSibling());
				}
			} else {
				lastParam = node;
			}
			node = node.getNextSibling();
		}
		return false;
	}

	public String toMdxStringWithCubeId(String cubeId, OlapQueryBO queryBO) {
		String fname = this.getText().trim();
		Function func = null;
		try {
			func = (Function) Class.forName(
				"com.galtanor.expression.function." + fname).newInstance();
			if (func instanceof IFunctionOlapQueryBOAware) {
				// Without a query object such functions cannot run, so the raw name is returned,
				// as it always is through toMdxString.
				if (queryBO == null) {
					return getText();
				}
				((IFunctionOlapQueryBOAware)func).setOlapQueryBO(queryBO);
			}
			int childCount = this.getNumberOfChildren();
			func.initApParamCount(childCount);
			for (int i = 0; i < childCount; i++) {
				FunctionParamNode pNode = (FunctionParamNode) this.getChild(i);
				func.initApParam(i, pNode.toMdxString());
			}
			return func.getMDXValue();
		} catch (Exception e) {
			throw new BOFException(
					GaltaNorErrorCode.FUNCTION_CANNOT_INIT, e).setDetail(
							"初始化函数\"" + fname + "\"出错.");
		}
	}
	
	public String toMdxString() {
		return toMdxStringWithCubeId(null, null);
	}

}
