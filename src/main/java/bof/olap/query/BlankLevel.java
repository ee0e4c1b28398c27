/*
 * Level at depth 0 whose hierarchy is a new BlankHierarchy of the given name.
 */
package bof.olap.query;

public class BlankLevel extends AbstractLevel implements ILevel
{
	public BlankLevel(String hierarchyName)
	{
		this.hierarchyName=hierarchyName;
		this.depth=0;
		this.hierarchy=new BlankHierarchy(hierarchyName);
	}
}
