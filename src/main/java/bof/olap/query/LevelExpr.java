package bof.olap.query;

/**
 * 级别表达式.
 */
public class LevelExpr
{
	
}
