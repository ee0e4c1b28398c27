// Replaces JPivot: a node of a quax's position tree; the root's reference, when set, is the axis expression.
package com.tonbeller.jpivot.util;

public class TreeNode {
	private Object reference;

	public TreeNode(Object reference) {
		this.reference = reference;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object reference) {
		this.reference = reference;
	}
}
