/*
 * Inserts blank positions into an axis, shaped like its first position, through the subclass's
 * createPosition and the mutable list from getPositions.
 */
package bof.olap.query;

import java.util.List;

public abstract class AbstractAxis
{
	public IPosition insertPosition(int index)
	{
		// Needs at least one position; on an empty axis get(0) throws.
		IMember[] sampleMembers=getPositions().get(0).getMembers();
		int pathLen=sampleMembers.length;
		IMember[] members=new IMember[pathLen];
		for (int i = 0; i < pathLen; i++)
		{
			ILevel level=new BlankLevel(sampleMembers[i].getLevel().getHierarchyName());
			members[i]=new BlankMember(level);
		}
		
		IPosition newPosition=createPosition(members);
		getPositions().add(index,newPosition);
		
		return newPosition;
	}
	
	protected abstract IPosition createPosition(IMember[] members);
	
	abstract public List<IPosition> getPositions();
}
