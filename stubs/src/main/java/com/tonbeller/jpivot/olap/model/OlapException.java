// Replaces JPivot: the checked exception of OLAP access (XMLA faults, unknown members, parse errors).
package com.tonbeller.jpivot.olap.model;

public class OlapException extends Exception {
	private static final long serialVersionUID = 1L;

	public OlapException(String message) {
		super(message);
	}

	public OlapException(String message, Throwable cause) {
		super(message, cause);
	}

	public OlapException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
