// Stand-in for the host's (BI server's) catalogue element types.
package com.galtanor.util;

public enum CatalogElementType {
	OLAP_REPORT, OLAP_DATASOURCE, OLAP_PARAM, PARAM, CUBE, CUSTOMMEMBER, NAMEDSET
}
