package bof.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;

/**
 * The set of a freshly appended query axis before anything is placed on it: renders as the empty
 * set.
 */
public class DummyExp implements Exp {

	public String toMdx() {
		return "{}";
	}

	public Object clone() {
		return new DummyExp();
	}
}
