package bof.olap.util;

/**
 * Kind of a cube dimension, from the XMLA DIMENSION_TYPE (1 time, 2 measures, else standard).
 */
public enum DimensionType {
	STANDARD, TIME, MEASURES
}
