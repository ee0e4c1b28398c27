package bof.olap.query;

/**
 * 层级表达式.
 */
public class HierarchyExpr
{
	
}
