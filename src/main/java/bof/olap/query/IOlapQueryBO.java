package bof.olap.query;

import bof.olap.meta.Cube;
import bof.olap.meta.MemberFormatter;
import bof.olap.meta.MemberPropertySetting;
import bof.olap.query.querydefine.HierarchyDefine;
import bof.olap.query.querydefine.OlapQueryDefine;
import bof.param.IParameter;

import com.tonbeller.jpivot.olap.mdxparse.Formula;

import java.util.List;
import java.util.Map;

/**
 * A query: identity, current result, query definition, cube and member property settings, and the
 * operations that save it, move members between axes and format its result.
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

	public void save();

	public void saveAs();

	public void restoreAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap);

	public void moveMembers(int sourceAxis, HierarchyDefine hierarchy, int targetAxis, List<HierarchyDefine> hierarchyDefines);

	public void formattingResult(Result result, List<MemberFormatter> memberFormatters, String hierarchyName);

}
