/*
 * Builds a comma-separated list of member names for the hierarchy named by the first argument,
 * looked up in the cube of the OlapQueryBO, so setOlapQueryBO must run before getMDXValue. An
 * optional second argument picks self (the default), children or selfandchildren, compared
 * case-insensitively. Any other value yields an empty string.
 */
package com.galtanor.expression.function;

import bof.olap.OlapMetadataService;
import bof.olap.meta.DimensionHierarchy;
import bof.olap.meta.LevelInfo;
import bof.olap.meta.Member;
import bof.olap.query.IFunctionOlapQueryBOAware;
import bof.olap.query.OlapQueryBO;

import java.util.List;

public class GetUserAccessibleMembers extends Function implements IFunctionOlapQueryBOAware {

	public final static String SELF = "self";

	public final static String SELF_AND_CHILDREN = "selfandchildren";

	public final static String CHILDREN = "children";

	private OlapQueryBO queryBO;

	@Override
	public void execute() {

	}

	@Override
	public boolean checkParams() {
		if (apParams.length >= 1)
			return true;
		else
			return false;
	}

	@Override
	public String getMDXValue() {
		String name = apParams[0].trim();
		name = name.substring(1, name.length() - 1);

		DimensionHierarchy hier = OlapMetadataService.getInstance().getHierarchyByCubeIdAndName(queryBO.getCube().getId(),
				name);
		String hierarchyId = hier.getId();

		String type = SELF;
		if (apParams.length > 1) {
			type = apParams[1].trim();
			if (type.startsWith("'") && type.endsWith("'"))
				type = type.substring(1, type.length() - 1);
		}
		List<LevelInfo> levelList = OlapMetadataService.getInstance().getLevelInfoList(hierarchyId);
		// Root members come from the first level of the hierarchy and are fetched with the
		// arguments 0 and 100. Children are fetched the same way for each root.
		List<Member> memberList = OlapMetadataService.getInstance().getHierarchyRootMembers(hierarchyId,
				levelList.get(0).getName(), 0, 100);
		StringBuffer value = new StringBuffer();
		// All root names are written before any child names. With roots A and B, child A1 under A,
		// and selfandchildren, the result is A,B,A1.
		if (type.toLowerCase().equals(SELF) || type.toLowerCase().equals(SELF_AND_CHILDREN)) {
			for (Member m : memberList) {
				value.append(m.getName()).append(",");
			}
		}
		if (type.toLowerCase().equals(SELF_AND_CHILDREN) || type.toLowerCase().equals(CHILDREN)) {
			for (Member m : memberList) {
				List<Member> children = OlapMetadataService.getInstance().getChildren(hierarchyId, m.getName(), 0, 100);
				for (Member c : children) {
					value.append(c.getName()).append(",");
				}
			}
		}

		// Drops the trailing comma left by the loops.
		if (value.length() > 0)
			value.deleteCharAt(value.length() - 1);
		return value.toString();
	}

	@Override
	public void setOlapQueryBO(OlapQueryBO queryBO) {
		this.queryBO = queryBO;
	}

}
