// Replaces JPivot: a tuple of a result axis.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.Position;

public class XMLA_Position implements Position {
	private XMLA_Member[] members = new XMLA_Member[0];

	public XMLA_Position(int axisOrdinal) {
	}

	/** The members; the array's runtime type is XMLA_Member[]. */
	public Member[] getMembers() {
		return members;
	}

	public void setMembers(Member[] members) {
		this.members = new XMLA_Member[members.length];
		for (int i = 0; i < members.length; i++)
			this.members[i] = (XMLA_Member) members[i];
	}
}
