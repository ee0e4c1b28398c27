/*
 * Keeps the captions and unique name of a hierarchy, filled in by subclass constructors, and
 * renders the hierarchy caption as its text.
 */
package bof.olap.query;

public abstract class AbstractHierarchy extends AbstractRenderableText implements IHierarchy
{
	protected String hierarchyCaption;
	protected String dimensionCaption;
	protected String hierarchyUniqueName;
	
	public String getDimensionCaption() {
		return dimensionCaption;
	}

	public String getHierarchyCaption() {
		return hierarchyCaption;
	}

	public String getHierarchyUniqueName() {
		return hierarchyUniqueName;
	}
	
	@Override
	public String getText()
    {
		return getHierarchyCaption();
    }
}
