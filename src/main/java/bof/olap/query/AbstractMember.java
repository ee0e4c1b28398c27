package bof.olap.query;

/**
 * Stores a member's level, caption, unique name, parent flag and child count for subclasses to
 * set, shows the caption as its text, and treats members as not calculated unless a subclass
 * overrides that.
 */
public abstract class AbstractMember extends AbstractRenderableText implements IMember
{
	protected ILevel level;
	protected String caption;
	protected String uniqueName;
	protected boolean hasParent;
	protected long childrenCardinality;
	
	@Override
	public String getCaption()
	{
		return caption;
	}
	@Override
	public String getUniqueName()
	{
		return uniqueName;
	}
	@Override
	public ILevel getLevel()
	{
		return level;
	}
	
	public boolean isHasParent() {
		return hasParent;
	}
	@Override
	public String getText()
    {
		return getCaption();
    }
	
	public long getChildrenCardinality() {
		return childrenCardinality;
	}
	public void setCaption(String caption) {
		this.caption = caption;
	}
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}
	@Override
	public boolean isCalculated()
	{
		return false;
	}
}
