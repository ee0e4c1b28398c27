/*
 * Turns a single quoted argument into an MDX Parameter reference by cutting the first and last
 * characters of the trimmed argument, so 'Region' becomes
 * Parameter("_BOF_AutoParam_SelectedMembers_Region"). checkParams accepts exactly one argument.
 */
package com.galtanor.expression.function;

import bof.olap.query.IFunctionOlapQueryBOAware;
import bof.olap.query.OlapQueryBO;

public class GetSelectedMembers extends Function implements IFunctionOlapQueryBOAware {
	private OlapQueryBO queryBO;

	@Override
	public boolean checkParams() {
		if (apParams.length == 1)
			return true;
		else
			return false;
	}

	@Override
	public void execute() {

	}

	@Override
	public String getMDXValue() {
		String name = apParams[0].trim();
		name = name.substring(1, name.length() -1);
		return "Parameter(\"_BOF_AutoParam_SelectedMembers_" + name + "\")";
	}

	@Override
	public void setOlapQueryBO(OlapQueryBO queryBO) {
		this.queryBO = queryBO;
	}

}
