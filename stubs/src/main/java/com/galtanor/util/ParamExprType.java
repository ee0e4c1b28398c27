// Stand-in for the host's (BI server's) kinds of parameter value definitions.
package com.galtanor.util;

public enum ParamExprType {
	MDX, CONSTLIST, MEMBERTREE
}
