/*
 * Declares the OLAP metadata operations used by the rest of the module. Some methods take a
 * ConnectionInfo and so work from bare server details alone, while the others take ids of stored
 * data sources, cubes, dimensions, hierarchies or parameters. Member lookups come in paged forms,
 * and the search variants add a Filter condition.
 */
package bof.olap;

import bof.olap.meta.ConnectionInfo;
import bof.olap.meta.Cube;
import bof.olap.meta.CubeInfo;
import bof.olap.meta.Dimension;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.Filter;
import bof.olap.meta.HierarchyPurviewFilter;
import bof.olap.meta.LevelInfo;
import bof.olap.meta.Member;
import bof.olap.meta.OlapDataSource;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.PropertyInfo;

import java.util.List;

/**
 * The OLAP metadata service: data sources, cubes and their structure, members, parameters and
 * purview filters. Implemented by OlapMetadataService.
 */
public interface IOlapMetadataService {
	/**
	 * Needs only connection details, so it can run before any data source is stored.
	 */
	boolean testConnection(ConnectionInfo info);
	List<String> getDataSourceList(ConnectionInfo connectionInfo);
	List<String> getCatalogInfoList(ConnectionInfo connectionInfo);
	/**
	 * The same cube list can be asked for either from connection details or, in the next method,
	 * from a stored data source id.
	 */
	List<CubeInfo> getCubeInfoList(ConnectionInfo connectionInfo);
	List<CubeInfo> getCubeInfoListByDSId(String datasourceId);
	List<Cube> getCubes(String datasourceId);
	List<LevelInfo> getLevelInfoList(String hierarchyId);
	List<PropertyInfo> getLevelProperties(String hierarchyId, String levelName);
	List<PropertyInfo> getAllLevelProperties(String hierarchyId, String levelName);
	/**
	 * Paged by a from and a to position, as is getChildren.
	 */
	List<Member> getLevelMembers(String hierarchyId, String levelName, int from, int to);
	List<Member> getChildren(String hierarchyId, String memberName, int from, int to);
	String createDataSource(OlapDataSource ds);
	boolean deleteDataSource(String id);
	OlapDataSource getDataSource(String id);
	boolean updateDataSource(OlapDataSource ds);
	/**
	 * Both this method and updateSelectCube take CubeInfo entries, that is, cube names and
	 * captions as the XMLA catalog offers them.
	 */
	boolean addCubesToDataSource(String dsId, List<CubeInfo> cubeInfos);
	Cube getCube(String cubeId);
	void removeCubes(String dsId, List<Cube> cubes);
	boolean updateSelectCube(String dsId, List<CubeInfo> cubeInfos);
	/**
	 * Takes a single cube id, unlike the list-based methods above.
	 */
	boolean syncCube(String cubeId);
	DimensionHierarchy getDimensionDefaultHierarchyByDimId(String dimId);
	Dimension getDimensionByHierId(String hierId);
	List<HierarchyPurviewFilter> getHierarchyPurviewFilters(String hierarchyId);
	/**
	 * apply and except are plain strings, and the list's element type is not declared in this
	 * signature.
	 */
	void setHierarchyPuviewFilterSubTree(String hierarchyId, String apply, String except, List list);
	List<Member> searchDimensionMembers(String dimensionId, Filter filter);
	/**
	 * The search methods for hierarchy, level and child members page with from and a size, not
	 * with from and to.
	 */
	List<Member> searchHierarchyMembers(String hierarchyId, Filter filter, int from, int size);
	List<Member> searchLevelMembers(String hierarchyId, String levelName, Filter filter, int from, int size);
	List<Member> searchMemberChildren(String hierarchyId, String uniqueName, Filter filter, int from, int size);
	LevelInfo getLevelInfoListByHierarchyIdAndMemberName(String hierId, String uniqueName);
	List<String> getDataSourceListByDatasource(OlapDataSource olapDataSource);
	/**
	 * The new parameter is placed under parentNodeId and tied to cubeId, and the created
	 * OlapParameter is returned.
	 */
	OlapParameter createOlapParameter(String parentNodeId, String cubeId, OlapParameter param);
	DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId, String hierName);
	OlapParameter openOlapParameter(String paramId);
	OlapParameter updateOlapParameter(OlapParameter param);
}
