/*
 * Node referring to a named set by the id in its token text, rendered in MDX as the set's name in
 * square brackets, or as the raw id when no set is found.
 */
package bof.olap.expression.ast;

import bof.olap.OlapQueryService;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.util.NodeType;
import bof.util.StringUtil;

public class NamedSetNode extends Node {

	public String getId() {
		return getText();
	}

	/**
	 * Embeds the resolved [name] rather than the id, so building expression text performs a DAO
	 * lookup.
	 */
	public String getExpressionText() {
		return "^N_" + this.toMdxString() + "^";
	}

	public NodeType getNodeType() {
		return NodeType.NAMEDSET;
	}

	public String toMdxString() {
		String id = getText();
		NamedSet ns = OlapDAOFactory.getNamedSetDAO().load(id);
		if (ns != null) {
			return "[" + ns.getName() + "]";
		} else {
			return getText();
		}
	}
	
	public String toMdxStringWithClientId(String clientId) {
		String id = getText();
		NamedSet ns = OlapDAOFactory.getNamedSetDAO().load(id);
		if (ns != null) {
			return "[" + ns.getName() + "]";
		} else {
			if (!StringUtil.isNullOrEmpty(clientId)) {
				ns = OlapQueryService.getInstance().getNamedSet(clientId, id);
				if (ns != null) {
					return "[" + ns.getName() + "]";
				}
			}
			return getText();
		}
	}

}
