// Stand-in for the host's relational report parameter (BI server): a view's output parameter with a current value.
package com.galtanor.report;

import bof.param.IParameter;

import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.metadata.OutputParameter;
import com.galtanor.repository.DataSourceRef;

import java.util.ArrayList;

import net.sf.json.JSONArray;

public class ReportParameterBO implements IParameter, Cloneable {
	private final SimpleReportBO report;

	private String id, alias, value, displayValue;

	private boolean useDefaultValue;

	private OutputParameter referenced;

	ReportParameterBO(SimpleReportBO report) {
		this.report = report;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		BusinessViewBO view = report.getBusinessView();
		referenced = view == null ? null : view.getOutputParameter(id);
	}

	public String getName() {
		return referenced == null ? id : referenced.getName();
	}

	public String getNameText() {
		return getName();
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public OutputParameter getReferencedParameter() {
		return referenced;
	}

	public DataSourceRef getDataSource() {
		return referenced == null ? new DataSourceRef(null, null) : referenced.getDataSource();
	}

	/** JSON display settings of the parameter; {"noTitle":false} when it has none. */
	public String getComponentDefine() {
		String c = referenced == null ? null : referenced.getComponentDefine();
		return c == null || c.isEmpty() ? "{\"noTitle\":false}" : c;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public String getCValue() {
		return value;
	}

	public String getCdValue() {
		return displayValue;
	}

	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}

	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	/** The first [value, display] pair of the default, or null. */
	public ArrayList<String> getDefaultPair() {
		String d = referenced == null ? null : referenced.getDefaultValue();
		if (d == null || d.trim().isEmpty())
			return null;
		JSONArray a = JSONArray.fromObject(d);
		if (a.isEmpty())
			return null;
		JSONArray first = a.getJSONArray(0);
		ArrayList<String> pair = new ArrayList<String>();
		pair.add(first.getString(0));
		pair.add(first.size() > 1 ? first.getString(1) : first.getString(0));
		return pair;
	}

	@Override
	public ReportParameterBO clone() {
		try {
			return (ReportParameterBO) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
