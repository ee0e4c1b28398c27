/*
 * Wraps a JPivot axis, converting each of its positions into a Position once at construction and
 * keeping them in a mutable list that insertPosition inserts into.
 */
package bof.olap.query;

import java.util.ArrayList;
import java.util.List;

public class Axis extends AbstractAxis implements IAxis
{
	private com.tonbeller.jpivot.olap.model.Axis jpivotAxis;
	private List<IPosition> positions=new ArrayList<IPosition>();
	public Axis(com.tonbeller.jpivot.olap.model.Axis axis)
	{
		this.jpivotAxis=axis;
		for (com.tonbeller.jpivot.olap.model.Position jpivotPosition : jpivotAxis.getPositions())
		{
			IPosition position=new Position(jpivotPosition);
			positions.add(position);
		}
	}
	@Override
	public List<IPosition> getPositions()
	{
		// The live list is returned, so changes by callers alter this axis.
		return positions;
	}
	@Override
	protected IPosition createPosition(IMember[] members)
	{
		return new Position(members);
	}
}
