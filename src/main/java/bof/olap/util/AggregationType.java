package bof.olap.util;

/**
 * Aggregation of a subtotal member; the name is the MDX function that computes it.
 */
public enum AggregationType {
	SUM, AVG, MAX, MIN, COUNT
}
