/*
 * Supplies the AST node class for each token type, so that nodes the ANTLR factory creates for
 * expressions, text, parameters, functions and their arguments, user properties, named sets,
 * custom members and ignore areas are the expression-specific subclasses.
 */
package bof.olap.expression;

import antlr.ASTFactory;
import antlr.CommonAST;

import bof.olap.expression.ast.APParamNode;
import bof.olap.expression.ast.CustomMemberNode;
import bof.olap.expression.ast.ExpressionNode;
import bof.olap.expression.ast.FunctionNode;
import bof.olap.expression.ast.FunctionParamNode;
import bof.olap.expression.ast.NamedSetNode;
import bof.olap.expression.ast.ParamIgnoreAreaNode;
import bof.olap.expression.ast.ParamNode;
import bof.olap.expression.ast.TextNode;
import bof.olap.expression.ast.UserPropNode;

public class ExpressionASTFactory extends ASTFactory {
	
	// Maps parser token types to their AST node classes
	public Class getASTNodeType(int nodeType) {
		switch (nodeType) {
			case ExpressionBuilder.EXPRESSION:
				return ExpressionNode.class;
			case ExpressionBuilder.TEXT:
				return TextNode.class;
			case ExpressionBuilder.PARAM:
				return ParamNode.class;
			case ExpressionBuilder.APPARAM:
				return APParamNode.class;
			case ExpressionBuilder.FUNCTION:
				return FunctionNode.class;
			case ExpressionBuilder.FUNCTION_PARAM:
				return FunctionParamNode.class;
			case ExpressionBuilder.USER_PROP:
				return UserPropNode.class;
			case ExpressionBuilder.NAMEDSET:
				return NamedSetNode.class;
			case ExpressionBuilder.CUSTOMMEMBER:
				return CustomMemberNode.class;
			case ExpressionBuilder.PARAM_IGNORE_AREA:
				return ParamIgnoreAreaNode.class;
			// Any other token type gets ANTLR's generic CommonAST rather than one of the node
			// classes above, so it carries none of their expression text or MDX behaviour.
			default:
				return CommonAST.class;
		}
	}

}
