// Stand-in for the host's (BI server's) error codes.
package com.galtanor;

public class GaltaNorErrorCode {

	public static final String FUNCTION_CANNOT_INIT = "FUNCTION_CANNOT_INIT";
}
