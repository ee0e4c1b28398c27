// Replaces JPivot: expression helper of a quax (the type of Quax.getUti()).
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.olap.model.Member;

public interface QuaxUti {
	int FUNTYPE_FUNCTION = 0, FUNTYPE_PROPERTY = 1, FUNTYPE_BRACES = 2, FUNTYPE_TUPLE = 3, FUNTYPE_INFIX = 4;

	/** A call node; funType 0 function, 1 property, 2 braces, 3 tuple, 4 infix. */
	Object createFunCall(String name, Object[] args, int funType);

	/** The member as an expression node. */
	Object objForMember(Member m);

	/** Whether the member is in the set expression. */
	boolean isMemberInFunCall(Object exp, Member m) throws Quax.CannotHandleException;
}
