// Replaces JPivot: builds expression nodes for quaxes and the module's filters.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxUti;

public class XMLA_QuaxUti implements QuaxUti {
	private static final int[] TYPES = { FunCall.TypeFunction, FunCall.TypeProperty, FunCall.TypeBraces,
			FunCall.TypeParentheses, FunCall.TypeInfix };

	public Object createFunCall(String name, Object[] args, int funType) {
		Exp[] a = new Exp[args.length];
		for (int i = 0; i < a.length; i++)
			a[i] = (Exp) args[i];
		return new FunCall(name, a, funType >= 0 && funType < TYPES.length ? TYPES[funType] : FunCall.TypeFunction);
	}

	public Object objForMember(Member m) {
		return m;
	}

	public boolean isMemberInFunCall(Object exp, Member m) throws Quax.CannotHandleException {
		if (exp instanceof XMLA_Member)
			return exp.equals(m);
		if (!(exp instanceof FunCall))
			throw new Quax.CannotHandleException("cannot handle " + exp);
		FunCall f = (FunCall) exp;
		Exp[] args = f.getArgs();
		if (f.isCallTo("{}") || f.isCallTo("()") || f.isCallTo("Union") || f.isCallTo("Hierarchize") || f.isCallTo("CrossJoin")
				|| f.isCallTo("Order")) {
			for (Exp a : args)
				if ((a instanceof XMLA_Member || a instanceof FunCall) && isMemberInFunCall(a, m))
					return true;
			return false;
		}
		try {
			if (f.isCallTo("Children") && args.length == 1) {
				Member p = ((XMLA_Member) m).getParent();
				return p != null && p.getUniqueName().equals(args[0].toMdx());
			}
			if ((f.isCallTo("Members") || f.isCallTo("AllMembers")) && args.length == 1 && m.getLevel() != null)
				return args[0] instanceof XMLA_Level ? args[0] == m.getLevel()
						: args[0] instanceof XMLA_Hierarchy && args[0] == m.getLevel().getHierarchy();
		} catch (Exception e) {
			throw new Quax.CannotHandleException(e.toString());
		}
		throw new Quax.CannotHandleException("cannot handle " + f.toMdx());
	}
}
