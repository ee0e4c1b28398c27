// Stand-in for the host's (BI server's) parameter panel component types.
package com.galtanor.util;

public enum ComponentType {
	OLAPMEMBERPARAM
}
