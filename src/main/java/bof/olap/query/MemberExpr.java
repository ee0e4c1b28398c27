package bof.olap.query;

/**
 * 成员表达式.
 */
public class MemberExpr
{
	
}
