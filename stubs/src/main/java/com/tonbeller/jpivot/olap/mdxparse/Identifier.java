// Replaces JPivot: an unresolved compound identifier ([Time].[1997]) of the MDX parse tree.
package com.tonbeller.jpivot.olap.mdxparse;

import java.util.List;

/** Name parts as MDX text ("[Time]", "&amp;[1]", "Sales"); the model resolves it to a metadata node. */
public class Identifier implements Exp {
	private final String[] parts;

	public Identifier(String[] parts) {
		this.parts = parts;
	}

	Identifier(List<String> parts) {
		this(parts.toArray(new String[parts.size()]));
	}

	public String[] getParts() {
		return parts;
	}

	public String toMdx() {
		return String.join(".", parts);
	}

	public Object clone() {
		return new Identifier(parts.clone());
	}

	public boolean equals(Object o) {
		return o instanceof Identifier && toMdx().equals(((Identifier) o).toMdx());
	}

	public int hashCode() {
		return toMdx().hashCode();
	}

	public String toString() {
		return toMdx();
	}
}
