/*
 * A query result axis, exposed only as its list of positions.
 */
package bof.olap.query;

import java.util.List;

public interface IAxis {
	List<IPosition> getPositions();
}
