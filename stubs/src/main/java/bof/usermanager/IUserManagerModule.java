// Stand-in for the host's (BI server's) user manager: users, roles, departments and function rights.
package bof.usermanager;

import bof.user.IDepartment;
import bof.user.IFunction;
import bof.user.IRole;
import bof.user.IUser;

import java.util.List;

public interface IUserManagerModule {

	IUser getCurrentUser();

	boolean isCurrentUserAdmin();

	boolean isAdmin(String userId);

	List<? extends IRole> getAllRolesOfUser(String userId);

	IRole getRoleById(String roleId);

	/** The departments the user belongs to. */
	List<? extends IDepartment> getDepartmentsOfUser(String userId);

	/** The user's departments and the departments above them. */
	List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	List<? extends IDepartment> getDepartmentsOfCurrentUser();

	/** The user's first department of that type, or null. */
	IDepartment getDefaultDepartment(String userId, String type);

	/** The functions granted to the current user's roles. */
	List<? extends IFunction> getAllFunctionsOfCurrentUser();
}
