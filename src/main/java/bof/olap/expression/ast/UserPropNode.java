package bof.olap.expression.ast;

import bof.BOFException;
import bof.olap.OlapErrorCode;
import bof.olap.util.NodeType;

import com.galtanor.expression.function.GetUserProperty;
import com.galtanor.repository.GaltaNorDAOFactory;

/**
 * A property of the current user, token ^U_&lt;property name&gt;^. In MDX it is the user's value.
 */
public class UserPropNode extends Node {

	private static final long serialVersionUID = -1757446307130419593L;

	public String getPropName() {
		return getText();
	}

	public String getExpressionText() {
		return "^U_" + getPropName() + "^";
	}

	public NodeType getNodeType() {
		return NodeType.USER_PROP;
	}

	/**
	 * The current user's value of the property, null when the user has none.
	 * 
	 * @throws BOFException
	 *             META_USERPROPERTY_NOT_EXIST when no such property is defined
	 */
	public String toMdxString() {
		String name = getPropName();
		if (GaltaNorDAOFactory.getUserPropertyDAO().getByName(name) == null) {
			throw new BOFException(OlapErrorCode.META_USERPROPERTY_NOT_EXIST).setDetail(name);
		}
		GetUserProperty fn = new GetUserProperty();
		fn.setPropName(name);
		try {
			fn.execute();
			return fn.getResult().getSqlStr();
		} catch (Exception e) {
			return null;
		}
	}
}
