/*
 * Holds one instance of each OLAP metadata DAO in static final fields and hands them out through
 * static getters. The private constructor prevents instantiation. The DAOs in this package reach
 * each other through these getters; for example, CubeDAO uses the member-setting and formatter
 * DAOs during deletion. Every instance is built when the class initialises, and each constructor
 * calls OlapMetadataService.getInstance().getDaoModule(). That service must therefore be ready
 * before the factory is first touched.
 */
package bof.olap.meta;

/**
 * OlapDAO工厂
 *
 */
public class OlapDAOFactory {

	private OlapDAOFactory(){}
	
	/**
	 * Fields are built in declaration order during class initialisation. The constructors shown
	 * only fetch the DAO module, so no instance depends on another field here.
	 */
	private static final OlapDataSourceDAO olapDataSourceDAO = new OlapDataSourceDAO();
	private static final CubeDAO cubeDAO = new CubeDAO();
	
	private static final DimensionDAO dimensionDAO = new DimensionDAO();
	private static final DimensionHierarchyDAO dimensionHierarchyDAO = new DimensionHierarchyDAO();
	
	

	private static final HierarchyPurviewFilterDAO hierarchyPurviewFilterDAO = new HierarchyPurviewFilterDAO();
	
	private static final OlapQueryDAO olapQueryDAO = new OlapQueryDAO();
	private static final OlapParameterDAO olapParameterDAO = new OlapParameterDAO();
	
	private static final WarningStyleDAO warningStyleDAO = new WarningStyleDAO();
	
	private static final CustomMemberDAO customMemberDAO = new CustomMemberDAO();
	private static final NamedSetDAO namedSetDAO = new NamedSetDAO();
	
	private static final CubeFormatterDAO cubeFormatterDAO = new CubeFormatterDAO();
	
	private static final OlapQueryChartDAO olapQueryChartDAO = new OlapQueryChartDAO();
	
	private static final MemberSettingDAO memberSettingDAO = new MemberSettingDAO();
	public static OlapDataSourceDAO getOlapDataSourceDAO(){return olapDataSourceDAO;}
	public static CubeDAO getCubeDAO(){return cubeDAO;}
	public static DimensionDAO getDimensionDAO(){return dimensionDAO;}
	public static DimensionHierarchyDAO getDimensionHierarchyDAO(){return dimensionHierarchyDAO;}

	
	public static HierarchyPurviewFilterDAO getHierarchyPurviewFilterDAO(){return hierarchyPurviewFilterDAO;}
	public static OlapQueryDAO getOlapQueryDAO(){return olapQueryDAO;}
	public static OlapParameterDAO getOlapParameterDAO(){return olapParameterDAO;}
	public static WarningStyleDAO getWarningStyleDAO(){return warningStyleDAO;}
	public static CustomMemberDAO getCustomMemberDAO(){return customMemberDAO;}
	public static NamedSetDAO getNamedSetDAO(){return namedSetDAO;}

	public static CubeFormatterDAO getCubeFormatterDAO(){return cubeFormatterDAO;}
	
	public static OlapQueryChartDAO getOlapQueryChartDAO(){return olapQueryChartDAO;}
	
	public static MemberSettingDAO getMemberSettingDAO(){return memberSettingDAO;}
	
}
