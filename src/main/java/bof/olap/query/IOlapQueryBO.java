package bof.olap.query;

import bof.olap.meta.Cube;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.query.querydefine.OlapQueryDefine;

import com.tonbeller.jpivot.olap.mdxparse.Formula;

import java.util.List;

/**
 * Read-only view of a query: identity, current result, query definition, cube and member property
 * settings.
 */
public interface IOlapQueryBO
{

	public String getId();

	public String getName();

	public String getAlias();

	public IResult getResult();

	public OlapQueryDefine getCurrentQueryState();

	public List<MemberPropertySetting> getMemPropSettings();

	public Cube getCube();
	
	public List<Formula> getFormulasByHierarchyName(String hierName);
	

}
