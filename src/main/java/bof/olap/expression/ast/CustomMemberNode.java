/*
 * Node referring to a custom member by the id in its token text: expression text keeps the id,
 * while MDX output resolves it to the member's unique name.
 */
package bof.olap.expression.ast;

import bof.olap.OlapQueryService;
import bof.olap.meta.CustomMember;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.util.NodeType;
import bof.util.StringUtil;

public class CustomMemberNode extends Node {

	public String getId() {
		return getText();
	}

	public String getExpressionText() {
		return "^C_" + getText() + "^";
	}

	public NodeType getNodeType() {
		return NodeType.CUSTOMMEMBER;
	}

	public String toMdxString() {
		String id = getText();
		CustomMember cm = OlapDAOFactory.getCustomMemberDAO().load(id);
		if (cm != null) {
			return cm.getUniqueName();
		} else {
			return getText();
		}
	}
	
	/**
	 * Tries the DAO first, then asks the query service only for a non-empty clientId; if neither
	 * finds the member, the raw id is returned.
	 */
	public String toMdxStringWithClientId(String clientId) {
		String id = getText();
		CustomMember cm = OlapDAOFactory.getCustomMemberDAO().load(id);
		if (cm != null) {
			return cm.getUniqueName();
		} else {
			if (!StringUtil.isNullOrEmpty(clientId)) {
				cm = OlapQueryService.getInstance().getCustomMember(clientId, id);
				if (cm != null) {
					return cm.getUniqueName();
				}
			}
			return getText();
		}
	}

}
