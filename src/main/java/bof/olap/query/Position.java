/*
 * Represents one axis position as an IMember array, either given directly or built by wrapping
 * each JPivot member in Member, in the same order.
 */
package bof.olap.query;

/**
 * 坐标实现类
 *
 */
public class Position implements IPosition {
	private com.tonbeller.jpivot.olap.model.Position jpivotPosition;
	private IMember[] members;
	public Position(IMember[] members) {
		this.members = members;
	}
	public Position(com.tonbeller.jpivot.olap.model.Position position) {
		this.jpivotPosition = position;
		com.tonbeller.jpivot.olap.model.Member[] jpivotMembers = this.jpivotPosition.getMembers();
		this.members = new IMember[jpivotMembers.length];
		for (int i = 0; i < this.members.length; i++) {
			this.members[i] = new Member(jpivotMembers[i]);
		}
	}

	@Override
	public IMember[] getMembers() {
		return this.members;
	}

}
