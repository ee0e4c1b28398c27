/*
 * Adapts a JPivot XMLA member to IMember: level and hierarchy come from the static caches, caption
 * and unique name are copied once, and the hierarchy and dimension getters read through the
 * wrapped member on each call. Equality and hashing delegate to the wrapped member.
 */
package bof.olap.query;

import bof.util.JSONFields;

import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;

@JSONFields(fields={"caption",
        "uniqueName",
        "childrenCardinality",
        "hasParent",
        "hierarchyName",
        "hierarchyAlias",
        "dimemsionName",
        "dimemsionType",
        "calculated"
})
public class Member extends AbstractMember implements IMember
{
	
	private XMLA_Member jpivotMember;
	public Member(com.tonbeller.jpivot.olap.model.Member member)
	{
		this.jpivotMember=(XMLA_Member)member;
		this.level=Level.getLevel(jpivotMember.getLevel());
		this.caption=jpivotMember.getLabel();
		this.uniqueName=jpivotMember.getUniqueName();
		// A level of depth 0 is a top level, so only deeper members report a parent.
		this.hasParent=((XMLA_Level)jpivotMember.getLevel()).getDepth()>0;
		this.childrenCardinality=jpivotMember.getChildrenCardinality();
	}

	@Override
	public IMember getParent()
	{
		try
		{
			// Each call builds a new Member, and an OlapException is rethrown unchecked.
			XMLA_Member p = (XMLA_Member)jpivotMember.getParent();
			if(p==null) return null;
			
			return new Member(p);
		}
		catch (OlapException e)
		{
			throw(new RuntimeException("TODO:",e));
		}
	}
	
	@Override
	public String getHierarchyName()
	{
		if(jpivotMember!=null)
			return ((XMLA_Level)jpivotMember.getLevel()).getHierUniqueName();
		else
			return null;
	}
	
	@Override
	public String getHierarchyAlias()
	{
		if(jpivotMember!=null)
			return ((XMLA_Hierarchy)((XMLA_Level)jpivotMember.getLevel()).getHierarchy()).getCaption();
		else
			return null;
	}
	  
	@Override
    public String getDimemsionName()
	{
		if(jpivotMember!=null)
			return ((XMLA_Level)jpivotMember.getLevel()).getDimUniqueName();
		else
			return null;
	}
	  
	@Override
    public int getDimemsionType()
	{
		if(jpivotMember!=null)
			return ((XMLA_Hierarchy)((XMLA_Level)jpivotMember.getLevel()).getHierarchy()).getDimType();
		else
			return 0;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(!(obj instanceof Member)) return false;
		
		Member member=(Member)obj;
		
		// Identity rests on the wrapped member's equals, not on the caption or unique name copied
		// here.
		return member.jpivotMember.equals(jpivotMember);
	}
	@Override
	public int hashCode()
	{
		return jpivotMember.hashCode();
	}

	@Override
	public boolean isCalculated()
	{
		// Calculated status comes from the wrapped member, overriding the false default.
		return jpivotMember.isCalculated();
	}
}
