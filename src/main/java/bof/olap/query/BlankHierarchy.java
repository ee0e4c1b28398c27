/*
 * Hierarchy built from a name alone, which fills both captions and the unique name; its text is
 * null.
 */
package bof.olap.query;

public class BlankHierarchy extends AbstractHierarchy
{
	public BlankHierarchy(String hierarchyName)
	{
		this.hierarchyCaption=hierarchyName;
		this.dimensionCaption=hierarchyName;
		this.hierarchyUniqueName=hierarchyName;
	}
	@Override
	public String getText()
    {
		return null;
    }
}
