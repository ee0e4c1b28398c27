/*
 * Turns the current OLAP query result of one client session into a chart table for a map. It keeps
 * one row per member of the chosen map-code hierarchy: column 0 holds that member's map code and
 * each further column is one distinct combination of members from the other hierarchies.
 * getCodeByName picks the code according to mapType: the unique name, the caption, or a member
 * property fetched with a separate MDX query through runMdx. getMemberByCode does the reverse
 * lookup. getDataSet and getDataSetField only return data after init has run against a session
 * that has a result.
 */
package bof.olap.query;

import bof.BOFException;
import bof.catalogtree.ICatalogElement;
import bof.chart.chartdata.AbstractChartDataProvider;
import bof.chart.chartdata.BaseChartData;
import bof.chart.chartdata.ChartCellData;
import bof.chart.chartdata.ChartDataField;
import bof.chart.chartdata.IProviderInfo;
import bof.olap.OlapErrorCode;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.client.OlapQueryClientService;
import bof.olap.meta.ConnectionInfo;
import bof.olap.meta.Cube;
import bof.olap.meta.DimensionHierarchy;

import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Cell;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * OLAP数据结构生成
 *
 */
public class OLAPMapDataProvider extends AbstractChartDataProvider {

	/**
	 * mapType is compared with equals against these constants; in getCodeByName any value other
	 * than the first two selects the property lookup.
	 */
	public static String MAPCODETPYEUNIQUENAME="ByUniqueName";

	public static String MAPCODETPYENAME="ByName";
	public static String MAPCODETPYEPROPERTY="ByProperty";
	String olapClientId = null;
	DimensionHierarchy hierarchy = null;
	String mapType = null;
	/**
	 * Used only for property lookups; getMemberByCode overwrites it when mapType is one of the
	 * name modes.
	 */
	String propertyName = null;

	/**
	 * Null until init finds a query and a result; afterwards every row list starts out the same
	 * length as the field list.
	 */
	BaseChartData data;

	public OLAPMapDataProvider(String olapClientId,
			DimensionHierarchy mapCodeHierarchy ,String mapType,String propertyName) {
		this.olapClientId = olapClientId;
		this.hierarchy = mapCodeHierarchy;
		this.mapType = mapType;
		this.propertyName = propertyName;
	}

	@Override
	public void close() {
	}

	@Override
	public BaseChartData getDataSet() {
		return this.data;
	}

	@Override
	public List<ChartDataField> getDataSetField() {
		// Returns null until init has built data.
		if (data != null)
			return data.getFields();
		return null;
	}

	@Override
	public IProviderInfo getSetting() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void init() {
		// The query session is looked up by olapClientId; with no session or no result, data stays
		// null.
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(
				olapClientId);
		if (bo == null)
			return;
		IResult result = bo.getResult();
		if(result == null ){
			return;
		}

		data = new BaseChartData();

		data.setFields(new ArrayList<ChartDataField>());
		data.setData(new ArrayList<List<ChartCellData>>());

		// With no cells, data keeps empty field and row lists, without even the hierarchy field.
		if (result.getCells().size() == 0) {
			return;
		}

		// The map-code column is always field 0, so every row stores its code at index 0.
		ChartDataField hierarchyField = new ChartDataField();
		hierarchyField.setId(hierarchy.getName());
		hierarchyField.setAlias(hierarchy.getAlias());

		data.getFields().add(hierarchyField);

		List<IMember> hierarchyMemberList = new ArrayList<IMember>();

		// First pass over every column position crossed with every row position (only columns when
		// there is a single axis). It collects distinct fields and distinct map-hierarchy members
		// in first-seen order; duplicates are filtered with contains, so the equals of those types
		// decides.
		for (int i = 0; i < result.getAxes()[0].getPositions().size(); i++) {
			IPosition columnPosition = result.getAxes()[0].getPositions().get(i);
			if (result.getAxes().length > 1) {
				for (int j = 0; j < result.getAxes()[1].getPositions().size(); j++) {
					List<IMember> members = new ArrayList<IMember>();
					IPosition rowPosition = result.getAxes()[1].getPositions()
							.get(j);
					// Row members go before column members; the second pass uses the same order,
					// so the field ids it builds match the ones collected here.
					List<IMember> rowMembers = Arrays.asList(rowPosition.getMembers());
					members.addAll(rowMembers);

					List<IMember> columnMembers = Arrays.asList(columnPosition.getMembers());
					members.addAll(columnMembers);

					ChartDataField field = getChartFieldFromMembers(members);
					if (!data.getFields().contains(field))
						data.getFields().add(field);
					IMember hierarchyMember = getHierarchyMember(members);
					if (hierarchyMember != null && !hierarchyMemberList.contains(hierarchyMember)) {
						hierarchyMemberList.add(hierarchyMember);
					}
				}
			} else {
				List<IMember> members = new ArrayList<IMember>();
				List<IMember> columnMembers = Arrays.asList(columnPosition.getMembers());
				members.addAll(columnMembers);

				ChartDataField field = getChartFieldFromMembers(members);
				if (!data.getFields().contains(field))
					data.getFields().add(field);
				IMember hierarchyMember = getHierarchyMember(members);
				if (hierarchyMember != null && !hierarchyMemberList.contains(hierarchyMember)) {
					hierarchyMemberList.add(hierarchyMember);
				}
			}
		}
		// 初始化数据
		List<IMember> nullCodeMemberList = new ArrayList<IMember>();
		// One row per map member that has a code; members whose lookup gives null are set aside
		// and get no row.
		for (IMember hierarchyMember : hierarchyMemberList) {
			List<ChartCellData> list = new ArrayList<ChartCellData>();
			ChartCellData cd = new ChartCellData();
			String code = getCodeByName(hierarchyMember);
			if (code == null){
				nullCodeMemberList.add(hierarchyMember);
				continue;
			}
			cd.setValue(code);
			cd.setDisplayValue(code);
			list.add(cd);
			// Pads with fields.size() - 1 nulls after the code, so list.set(columnIndex) below has
			// a slot. For example, 3 fields give the code plus 2 nulls.
			for (int j = 0; j < data.getFields().size() - 1; j++) {
				list.add(null);
			}
			data.getData().add(list);
		}
		// 填充数据
		hierarchyMemberList.removeAll(nullCodeMemberList);
		List<ICell> cellList = result.getCells();
		int columnSize = result.getAxes()[0].getPositions().size(); // 列坐标轴数量
		// Cells are read row-major: i / columnSize picks the row position and i % columnSize the
		// column position. For example, with 4 columns, cell 9 is row 2, column 1.
		for (int i = 0; i < cellList.size(); i++) {

			List<IMember> members = new ArrayList<IMember>();

			if (result.getAxes().length > 1) {
				IPosition rowPosition = result.getAxes()[1].getPositions()
						.get(i / columnSize);
				List<IMember> rowMembers = Arrays.asList(rowPosition.getMembers());
				members.addAll(rowMembers);
			}

			IPosition columnPosition = result.getAxes()[0].getPositions().get(
					i % columnSize);
			List<IMember> columnMembers = Arrays.asList(columnPosition.getMembers());
			members.addAll(columnMembers);

			ChartDataField field = getChartFieldFromMembers(members);
			IMember hierarchyMember = getHierarchyMember(members);

			int columnIndex = data.getFields().indexOf(field);
			int rowIndex = hierarchyMemberList.indexOf(hierarchyMember);

			// Cells whose map member got no row are dropped.
			if (rowIndex != -1) {
				List<ChartCellData> list = data.getData().get(rowIndex);
				ICell cell = cellList.get(i);
				ChartCellData cd = new ChartCellData();
				// Null values and formatted values become empty strings.
				cd.setValue(cell.getValue() == null ? "" : cell.getValue()
						.toString());
				cd.setDisplayValue(cell.getFormattedValue() == null ? ""
						: cell.getFormattedValue().toString());
				list.set(columnIndex, cd);

			}

		}

	}

	/**
	 * Builds the field for a member combination, skipping members of the map hierarchy: unique
	 * names are joined with "[]" and captions with "_". For example, [Time].[2020] and
	 * [Product].[A] give id "[Time].[2020][][Product].[A]" and alias "2020_A".
	 */
	private ChartDataField getChartFieldFromMembers(List<IMember> members) {
		StringBuilder name = new StringBuilder();
		StringBuilder alias = new StringBuilder();
		for (IMember m : members) {
			Member member = (Member) m;
			if (member.getHierarchyName().equals(hierarchy.getName()))
				continue;
			name.append(member.getUniqueName()).append("[]");
			alias.append(member.getCaption()).append("_");
		}
		// Strips the trailing two-character "[]" and the trailing "_".
		if (name.length() > 0)
			name.delete(name.length() - 2, name.length());
		if (alias.length() > 0)
			alias.deleteCharAt(alias.length() - 1);

		ChartDataField field = new ChartDataField();

		field.setId(name.toString());
		field.setAlias(alias.toString());
		return field;
	}

	/**
	 * Returns the first member belonging to the map hierarchy, or null if none does.
	 */
	private IMember getHierarchyMember(List<IMember> members) {
		for (IMember m : members) {
			Member member = (Member) m;
			if (member.getHierarchyName().equals(hierarchy.getName()))
				return member;
		}
		return null;
	}


	/**
	 * 根据name获取code
	 *
	 * @param memberName
	 * @return
	 */
	public String getCodeByName(String memberName) {
		// Resolves the name through the session's query and delegates to the member overload;
		// returns null without a session.
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(olapClientId);

		if (bo != null) {
			XMLA_Member xmlaMember = (XMLA_Member)bo.getMember(memberName);
			Member member = new Member(xmlaMember);
			return getCodeByName(member);
		}

		return null;
	}
	/**
	 * 根据名称获取code
	 *
	 * @param member
	 * @return
	 */
	public String getCodeByName(IMember member) {
		if(mapType.equals(MAPCODETPYEUNIQUENAME))
			return member.getUniqueName();
		if(mapType.equals(MAPCODETPYENAME))
			return member.getCaption();

		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(
				olapClientId);
		// Property mode needs a measure hierarchy on the cube and uses the first one returned.
		// With none, the result is null.
		Cube cube = bo.getCube();

		List<? extends ICatalogElement> hierarchyies =  OlapQueryClientService.getInstance().getMeasureHierarchiesByCubeId(cube.getId());
		if (hierarchyies != null && hierarchyies.size() > 0) {
			DimensionHierarchy hier = OlapMetadataService.getInstance().getHierarchyById(
					hierarchyies.get(0).getId());
			// Defines a calculated member on that measure hierarchy that reads the property from
			// the map hierarchy's current member. Putting the member on columns leaves one cell
			// holding the property value.
			String mdx = "with Member " + hier.getName() + ".[PropertyValue] as '"
					+ hierarchy.getName() + ".currentmember.properties(\""+propertyName+"\")'"
					+ " select {" + member.getUniqueName() + "} on columns,{"
					+ hier.getName() + ".[PropertyValue]} on rows from ["
					+ cube.getName() + "]";

			com.tonbeller.jpivot.olap.model.Result modelResult = null;
			try {
				// Any failure is turned into null, so init treats the member as having no code.
				modelResult = runMdx(mdx, cube);
			} catch (Exception e) {
				return null;
			}

			// An empty result or a null cell value also means no code.
			if (modelResult.getCells().size() == 0
					|| ((XMLA_Cell) modelResult.getCells().get(0)).getValue() == null) {
				return null;
			}
			return ((XMLA_Cell) modelResult.getCells().get(0)).getValue()
					.toString();
		}

		return null;

	}

	/**
	 * 根据code获取name
	 *
	 * @param code
	 * @return
	 */
	public IMember getMemberByCode(String code) {
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(
				olapClientId);
		Cube cube = bo.getCube();
		// In the two name modes this permanently replaces the propertyName field, so the filter
		// below tests the UniqueName or Name property.
		if(mapType.equals(MAPCODETPYEUNIQUENAME))
			propertyName="UniqueName";
		else if(mapType.equals(MAPCODETPYENAME))
			propertyName="Name";

		// MDX字符串中的双引号需成对转义
		String escapedCode = String.valueOf(code).replace("\"", "\"\"");
		// The IsError check excludes members that lack the property before the value is compared.
		// When several members match, the first one on the columns axis is returned.
		String mdx = " SELECT { filter( { "
				+ hierarchy.getName() + ".members} ," + "not IsError("
				+ hierarchy.getName() + ".currentmember" + ".Properties(\""
				+ propertyName + "\")) and " + hierarchy.getName() + ".currentmember.Properties(\""
				+ propertyName + "\")=\"" + escapedCode + "\" )  } ON COLUMNS FROM ["
				+ cube.getName() + "]";
		com.tonbeller.jpivot.olap.model.Result modelResult = runMdx(mdx, cube);

		// No axes or no positions is reported as a BOFException rather than null.
		if (modelResult.getAxes().length == 0)
			throw new BOFException(
					OlapErrorCode.META_GET_MEMBER_ERROR)
					.setDetail("Axes length is zero.");

		com.tonbeller.jpivot.olap.model.Axis axis = modelResult.getAxes()[0];
		if (axis.getPositions() == null || axis.getPositions().size() < 1)
			throw new BOFException(
					OlapErrorCode.META_GET_MEMBER_ERROR)
					.setDetail("Position is null.");
		com.tonbeller.jpivot.olap.model.Position item = axis.getPositions().get(0);
		XMLA_Member[] members = (XMLA_Member[]) item.getMembers();
		return new Member(members[0]);

	}

	/**
	 * Each call builds a new XMLA_Model from the cube's data source connection info. OlapException
	 * is wrapped in a BOFException with META_GET_MEMBER_ERROR.
	 */
	private com.tonbeller.jpivot.olap.model.Result runMdx(String mdx, Cube cube) {
		ConnectionInfo connectionInfo = cube.getDataSource()
				.toConnectionInfo();
		try {
			XMLA_Model xmlaModel = new XMLA_Model();
			xmlaModel.setDsId(cube.getDataSource().getId());
			xmlaModel.setCatalog(connectionInfo.getCatalog());
			xmlaModel.setDataSource(connectionInfo.getXmlDataSource());
			xmlaModel.setUri(connectionInfo.getUrl());
			xmlaModel.setUser(connectionInfo.getUserName());
			xmlaModel.setPassword(connectionInfo.getPassword());
			// 默认MDX
			xmlaModel.setMdxQuery("select from [" + cube.getName() + "]");
			xmlaModel.initialize();
			// init last
			xmlaModel.setUserMdx(mdx);

			return xmlaModel.getResult();
		} catch (OlapException ex) {
			throw new BOFException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
		}
	}

}
