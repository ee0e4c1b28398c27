/*
 * Lets a function receive the OlapQueryBO it works with.
 */
package bof.olap.query;

/**
 * 使用OlapQueryBO的函数，比如vba函数,需要实现这个接口。.
 */

public interface IFunctionOlapQueryBOAware
{
	public void setOlapQueryBO(OlapQueryBO olapQueryBO);
}
