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
		// Only token types 4 to 13 get a Node subclass. Any other type, including an unknown one,
		// falls back to a plain CommonAST, so keep these numbers in step with the parser's token
		// types.
		switch (nodeType) {
			case 4:
				return ExpressionNode.class;
			case 5:
				return TextNode.class;
			case 6:
				return ParamNode.class;
			case 7:
				return APParamNode.class;
			case 8:
				return FunctionNode.class;
			case 9:
				return FunctionParamNode.class;
			case 10:
				return UserPropNode.class;
			case 11:
				return NamedSetNode.class;
			case 12:
				return CustomMemberNode.class;
			case 13:
				return ParamIgnoreAreaNode.class;
			default:
				return CommonAST.class;
		}
	}

}
