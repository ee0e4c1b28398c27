// Stand-in for the host's simple relational report (BI server): a report on one business view and its parameters.
package com.galtanor.report;

import bof.param.IParameterPanel;

import com.galtanor.metadata.BusinessViewBO;
import com.galtanor.statemanager.MetaDataRuntimeContext;

public class SimpleReportBO {
	private IParameterPanel parameterPanel;

	private String businessViewId;

	public SimpleReportBO() {
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	public void setBusinessViewId(String businessViewId) {
		this.businessViewId = businessViewId;
	}

	BusinessViewBO getBusinessView() {
		return MetaDataRuntimeContext.getMetaDataRuntimeContext().businessViewPool.get(businessViewId);
	}

	/** A new parameter of this report; setId binds it to the view's output parameter of that id. */
	public ReportParameterBO createReportParam() {
		return new ReportParameterBO(this);
	}

	/** Releases the panel and the view. */
	public void close() {
		parameterPanel = null;
		businessViewId = null;
	}
}
