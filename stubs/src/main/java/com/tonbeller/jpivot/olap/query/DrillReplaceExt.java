// Replaces JPivot: the "drillReplace" extension: replace a member by its children or by its parent's level.
package com.tonbeller.jpivot.olap.query;

import org.apache.log4j.Logger;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Model;

public class DrillReplaceExt extends ExtensionSupport {
	private static final Logger log = Logger.getLogger(DrillReplaceExt.class);

	public DrillReplaceExt() {
		setId("drillReplace");
	}

	private Quax quax(Member m) {
		XMLA_Model model = (XMLA_Model) getModel();
		Quax q = m.getLevel() == null ? null : model.getQueryAdapter().findQuax(m.getLevel().getHierarchy());
		if (q != null)
			model.getQueryAdapter().setUseQuax(true);
		return q;
	}

	public void drillDown(Member m) {
		Quax q = quax(m);
		if (q != null)
			q.drillDown(m);
	}

	public void drillUp(Member m) {
		Quax q = quax(m);
		try {
			if (q != null)
				q.drillUp(m);
		} catch (OlapException e) {
			log.warn("drill up of " + m.getUniqueName() + " failed", e);
		}
	}
}
