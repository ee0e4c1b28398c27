// Replaces JPivot: the "drillExpandMember" extension: expand/collapse a member on its axis.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;

public class DrillExpandMemberExt extends ExtensionSupport {
	public DrillExpandMemberExt() {
		setId("drillExpandMember");
	}

	public void expand(Member m) {
		((XMLA_Model) getModel()).getQueryAdapter().expand(new Member[] { m });
	}

	public void collapse(Member m) {
		((XMLA_Model) getModel()).getQueryAdapter().collapse(new Member[] { m });
	}
}
