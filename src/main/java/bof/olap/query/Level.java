/*
 * Caches one Level per unique name of an XMLA level in a static map, linking each to its cached
 * Hierarchy.
 */
package bof.olap.query;

import com.tonbeller.jpivot.xmla.XMLA_Level;

import java.util.HashMap;
import java.util.Map;

public class Level extends AbstractLevel implements ILevel
{
	private static Map<String,Level> map=new HashMap<String,Level>();
	
	private XMLA_Level jpivotLevel;
	public static synchronized Level getLevel(com.tonbeller.jpivot.olap.model.Level jpivotLevel)
	{
		String uniqueName=((XMLA_Level)jpivotLevel).getUniqueName();
		Level level=map.get(uniqueName);
		
		if(level==null)
		{
			level=new Level(jpivotLevel);
			
			map.put(uniqueName, level);
		}
		
		return level;
	}
	
	private Level(com.tonbeller.jpivot.olap.model.Level level)
	{
		this.jpivotLevel=(XMLA_Level)level;
		this.depth=jpivotLevel.getDepth();
		this.hierarchyName=jpivotLevel.getHierUniqueName();
		// Called while Level's class lock is held, so the locks are taken in Level then Hierarchy
		// order.
		this.hierarchy=Hierarchy.getHierarchy(jpivotLevel.getHierarchy());
	}
}
