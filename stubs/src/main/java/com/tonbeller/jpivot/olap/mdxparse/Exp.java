// Replaces JPivot: an MDX expression node of the parse tree.
package com.tonbeller.jpivot.olap.mdxparse;

/** An MDX expression; toMdx renders its text. */
public interface Exp extends Cloneable {
	String toMdx();

	Object clone();
}
