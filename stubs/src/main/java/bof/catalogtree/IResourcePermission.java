// Stand-in for the host's (BI server's) permissions of a catalogue node.
package bof.catalogtree;

import java.util.List;

public interface IResourcePermission {

	/** The grants that apply to the node, its own and those inherited from above. */
	List<Item> getPermissionItems();

	/** A grant of an access level to a role or a user. */
	class Item {

		public final boolean role;

		public final String principal;

		public final PurviewType perm;

		public Item(boolean role, String principal, PurviewType perm) {
			this.role = role;
			this.principal = principal;
			this.perm = perm;
		}
	}
}
