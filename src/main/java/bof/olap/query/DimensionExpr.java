package bof.olap.query;

/**
 * 维度表达式.
 */
public class DimensionExpr
{
	
}
