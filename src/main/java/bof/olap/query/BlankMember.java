/*
 * Member with an empty caption on a given level, with no parent or children; equality and hash use
 * the unique name, which is empty unless setUniqueName changes it.
 */
package bof.olap.query;

import bof.util.JSONFields;

@JSONFields(fields={"caption", "uniqueName"})
public class BlankMember extends AbstractMember implements IMember
{
	public BlankMember(ILevel level)
	{
		this.level=level;
		this.caption="";
		this.uniqueName="";
		this.hasParent=false;
		this.childrenCardinality=0;
	}

	@Override
	public IMember getParent()
	{
		return null;
	}
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof BlankMember)) return false;
		
		BlankMember member=(BlankMember)obj;
		
		return member.uniqueName.equals(uniqueName);
	}
	@Override
	public int hashCode()
	{
		return uniqueName.hashCode();
	}
}
