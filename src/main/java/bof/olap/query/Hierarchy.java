/*
 * Caches one Hierarchy per unique name of an XMLA hierarchy in a static map shared by all callers.
 */
package bof.olap.query;

import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

import java.util.HashMap;
import java.util.Map;

public class Hierarchy extends AbstractHierarchy
{
	private XMLA_Hierarchy jpivotHierarchy;
	private static Map<String,Hierarchy> map=new HashMap<String,Hierarchy>();
	
	/**
	 * Synchronized on the class so concurrent lookups create at most one entry per name; the first
	 * hierarchy seen for a name fixes the captions, and a hierarchy that is not an XMLA_Hierarchy
	 * fails the cast.
	 */
	public static synchronized Hierarchy getHierarchy(com.tonbeller.jpivot.olap.model.Hierarchy jpivotHierarchy)
	{
		String uniqueName=((XMLA_Hierarchy)jpivotHierarchy).getUniqueName();
		Hierarchy hierarchy=map.get(uniqueName);
		
		if(hierarchy==null)
		{
			hierarchy=new Hierarchy(jpivotHierarchy);
			
			map.put(uniqueName, hierarchy);
		}
		
		return hierarchy;
	}
	
	private Hierarchy(com.tonbeller.jpivot.olap.model.Hierarchy hierarchy)
	{
		this.jpivotHierarchy=(XMLA_Hierarchy)hierarchy;
		this.hierarchyCaption=jpivotHierarchy.getCaption();
		this.hierarchyUniqueName=jpivotHierarchy.getUniqueName();
		this.dimensionCaption=jpivotHierarchy.getDimension().getCaption();
	}
}
