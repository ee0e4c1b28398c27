package bof.olap.util;

/**
 * The OLAP server behind an XMLA data source.
 */
public enum OlapDataSourceType {
	MONDRIAN, ESSBASE, ESSBASE9
}
