package bof.olap.query;

public interface IPosition {
	/** One member per hierarchy of the axis, the outermost first. */
	IMember[] getMembers();
}
