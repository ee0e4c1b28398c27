/*
 * Checks that failing metadata calls through the gateway answer with the expected error codes. The
 * cases are unknown data sources, cubes, hierarchies, dimensions and members, an XMLA url with no
 * server, a cube sync by a non-admin user, and names or aliases already taken. Each test logs in,
 * builds its own sample cube under a distinct prefix, and reads the code through
 * MetadataJobsTest.error, which also asserts that no result came back.
 */
package bof.olap;

import static bof.olap.MetadataJobsTest.error;
import static bof.olap.MetadataJobsTest.folder;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The error paths of the metadata jobs J1 to J9, through the gateway.
 */
public class MetadataErrorsTest {

	private static final String META = "OlapMetadataService";

	@Test
	public void unknownObjects() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12x");
		assertEquals("OLAP.META_DATASOURCE_NOT_EXIST", error(META, "getCubeInfoListByDSId", "['APDS.m12none']"));
		assertEquals("OLAP.META_CUBE_NOT_EXIST", error(META, "syncCube", "['APCUBE.m12none.Sales']"));
		assertEquals("OLAP.META_HIERARCHY_NOT_EXIST", error(META, "getHierarchyById", "['APHIER.m12x.Sales.[m12none]']"));
		assertEquals("OLAP.META_DIMENSION_NOT_EXIST", error(META, "getDimensionDefaultHierarchyByDimId", "['APDIM.m12x.Sales.[m12none]']"));
		assertEquals("OLAP.META_GET_LEVEL_MEMBER_ERROR", error(META, "getLevelInfoListByCubeAndMemberName", "['" + cubeId + "','[Store].[m12none]']"));
		assertEquals("OLAP.META_GET_MEMBER_ERROR", error(META, "clearCubeMemberSettingByCubeAndName", "['" + cubeId + "','[Store].[m12none]']"));
		// Binds port 0 to get a free local port and closes the socket at once, so the XMLA url
		// below points at a port this test no longer listens on.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertEquals("OLAP.META_GET_CATALOG_INFO_ERROR", error(META, "getCatalogInfoList", "[{'url':'http://127.0.0.1:" + closed
				+ "/xmla','xmlDataSource':'Provider=MSOLAP;Data Source=Stub','catalog':'Demo'}]"));
	}

	@Test
	public void nonAdminMaySyncNoCube() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12y");
		// The cube is made as admin first. Switching to user makes syncCube answer NO_PURVIEW, a
		// code without the OLAP. prefix.
		TestHost.login("user");
		assertEquals("NO_PURVIEW", error(META, "syncCube", "['" + cubeId + "']"));
	}

	@Test
	public void namesTaken() throws Exception {
		TestHost.login("admin");
		String cubeId = TestHost.salesCube("m12z");
		String members = folder(cubeId, "CUBECUSTOMMEMBERS"), sets = folder(cubeId, "CUBENAMEDSETS");
		String member = "{'cubeId':'" + cubeId + "','type':'GLOBAL','hierarchyName':'[Store]','mdxDefine':'[Store].[USA].[OR]',";
		MetadataJobsTest.meta("createCubeCustomMember", "['" + members + "'," + member + "'name':'m12cm','alias':'m12 member'}]");
		// The same name with a different alias is rejected.
		assertEquals("OLAP.DUPLICATE_FOLDER", error(META, "createCubeCustomMember", "['" + members + "'," + member + "'name':'m12cm','alias':'m12 other'}]"));
		// A new name with an alias already in use is rejected with the same code.
		assertEquals("OLAP.DUPLICATE_FOLDER", error(META, "createCubeCustomMember", "['" + members + "'," + member + "'name':'m12cm2','alias':'m12 member'}]"));
		// A name equal to an existing child of the parent member [Store].[USA], here OR, is
		// rejected as well.
		assertEquals("OLAP.DUPLICATE_FOLDER", error(META, "createCubeCustomMember", "['" + members + "'," + member
				+ "'name':'OR','alias':'m12 OR','parentName':'[Store].[USA]'}]"));

		String set = "{'cubeId':'" + cubeId + "','type':'GLOBAL','hierarchyName':'[Store]','mdxDefine':'{[Store].[USA].[OR]}',";
		MetadataJobsTest.meta("createCubeNamedSet", "['" + sets + "'," + set + "'name':'m12ns','alias':'m12 set'}]");
		assertEquals("OLAP.DUPLICATE_FOLDER", error(META, "createCubeNamedSet", "['" + sets + "'," + set + "'name':'m12ns','alias':'m12 other'}]"));
		assertEquals("OLAP.DUPLICATE_FOLDER", error(META, "createCubeNamedSet", "['" + sets + "'," + set + "'name':'m12ns2','alias':'m12 set'}]"));

		String param = "'PARAMS','" + cubeId + "',{'name':'m12p','type':'STRING','defaultType':'MDX','defaultValue':'[Time].[2023]'}";
		MetadataJobsTest.meta("createOlapParameter", "[" + param + "]");
		// Repeating a parameter's name fails with a different code from the members and sets,
		// SYSRES_DUPLICATE_NAME.
		assertEquals("OLAP.SYSRES_DUPLICATE_NAME", error(META, "createOlapParameter", "[" + param + "]"));
	}
}
