// Stand-in for the host's (BI server's) user manager: users etc. from users.xml, function rights from t_role_func.
package bof.usermanager;

import bof.BOFException;
import bof.state.IStateModule;
import bof.user.IDepartment;
import bof.user.IFunction;
import bof.user.IRole;
import bof.user.IUser;
import bof.util.StringUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings file holds &lt;role id&gt;, &lt;department id orgId name alias desc type parent&gt; and
 * &lt;user id name alias password roles departments&gt; elements (roles and departments are comma lists, the
 * first department being the default) with &lt;property name value&gt; children. Log-in checks name and
 * password against that list.
 */
public class UserManagerModule implements IUserManagerModule {

	private static final Logger log = Logger.getLogger(UserManagerModule.class);

	public static final String ADMIN_ROLE = "ADMINS";

	private final IStateModule stateModule;

	private final DataSource dataSource;

	private final Map<String, Role> roles = new LinkedHashMap<String, Role>();

	private final Map<String, Department> departments = new LinkedHashMap<String, Department>();

	private final Map<String, User> users = new LinkedHashMap<String, User>();

	/** Reads /users.xml from the class path. */
	public UserManagerModule(IStateModule stateModule, DataSource dataSource) {
		this(stateModule, dataSource, UserManagerModule.class.getResourceAsStream("/users.xml"));
	}

	public UserManagerModule(IStateModule stateModule, DataSource dataSource, InputStream settings) {
		this.stateModule = stateModule;
		this.dataSource = dataSource;
		Element root;
		try (InputStream in = settings) {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the users settings", e);
		}
		NodeList list = root.getElementsByTagName("role");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			roles.put(e.getAttribute("id"), new Role(e.getAttribute("id")));
		}
		list = root.getElementsByTagName("department");
		for (int i = 0; i < list.getLength(); i++) {
			Department d = new Department((Element) list.item(i));
			departments.put(d.id, d);
		}
		list = root.getElementsByTagName("user");
		for (int i = 0; i < list.getLength(); i++) {
			User u = new User((Element) list.item(i));
			users.put(u.id, u);
		}
	}

	/** Logs the user of that name in to the bound session; throws when name or password is wrong. */
	public IUser login(String name, String password) {
		for (User u : users.values()) {
			if (u.name.equals(name) && u.password.equals(password)) {
				stateModule.setSessionAttribute(bof.state.StateModule.USER_KEY, u);
				log.info("User " + name + " logged in");
				return u;
			}
		}
		throw new BOFException("USER_LOGIN_FAILED").setDetail("wrong user name or password");
	}

	public void logout() {
		stateModule.removeSessionAttribute(bof.state.StateModule.USER_KEY);
	}

	/** The user's value of a user property, or null. */
	public String getUserProperty(String userId, String name) {
		User u = users.get(userId);
		return u == null ? null : u.properties.get(name);
	}

	public IUser getCurrentUser() {
		return stateModule.getCurrentUser();
	}

	public boolean isCurrentUserAdmin() {
		IUser u = getCurrentUser();
		return u != null && isAdmin(u.getId());
	}

	public boolean isAdmin(String userId) {
		User u = users.get(userId);
		return u != null && u.roles.contains(ADMIN_ROLE);
	}

	public List<Role> getAllRolesOfUser(String userId) {
		List<Role> list = new ArrayList<Role>();
		User u = users.get(userId);
		if (u != null) {
			for (String id : u.roles) {
				list.add(roles.containsKey(id) ? roles.get(id) : new Role(id));
			}
		}
		return list;
	}

	public IRole getRoleById(String roleId) {
		return roles.get(roleId);
	}

	/** The user of that id, or null. */
	public IUser getUserById(String userId) {
		return users.get(userId);
	}

	/** The department of that id, or null. */
	public IDepartment getDepartmentById(String id) {
		return departments.get(id);
	}

	public List<Department> getDepartmentsOfUser(String userId) {
		List<Department> list = new ArrayList<Department>();
		User u = users.get(userId);
		if (u != null) {
			for (String id : u.departments) {
				if (departments.containsKey(id)) {
					list.add(departments.get(id));
				}
			}
		}
		return list;
	}

	public List<Department> getAllDepartmentsOfUser(String userId) {
		Set<Department> all = new LinkedHashSet<Department>();
		for (Department d : getDepartmentsOfUser(userId)) {
			for (; d != null && all.add(d); d = departments.get(d.parent)) {
			}
		}
		return new ArrayList<Department>(all);
	}

	public List<Department> getDepartmentsOfCurrentUser() {
		IUser u = getCurrentUser();
		return u == null ? new ArrayList<Department>() : getDepartmentsOfUser(u.getId());
	}

	public IDepartment getDefaultDepartment(String userId, String type) {
		for (Department d : getDepartmentsOfUser(userId)) {
			if (type == null || type.equals(d.type)) {
				return d;
			}
		}
		return null;
	}

	public List<Function> getAllFunctionsOfCurrentUser() {
		IUser u = getCurrentUser();
		if (u == null) {
			return new ArrayList<Function>();
		}
		Map<String, Function> functions = new LinkedHashMap<String, Function>();
		try (Connection conn = dataSource.getConnection();
				PreparedStatement ps = conn.prepareStatement("select c_funcid from t_role_func where c_roleid = ?")) {
			for (String role : users.get(u.getId()).roles) {
				ps.setString(1, role);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						functions.put(rs.getString(1), new Function(rs.getString(1)));
					}
				}
			}
		} catch (SQLException e) {
			throw new BOFException("DB_ERROR", e);
		}
		return new ArrayList<Function>(functions.values());
	}

	private static List<String> list(String commaList) {
		List<String> list = new ArrayList<String>();
		for (String s : StringUtil.split(StringUtil.nullToEmpty(commaList), ",")) {
			if (s.trim().length() > 0) {
				list.add(s.trim());
			}
		}
		return list;
	}

	private static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public static class User implements IUser {

		final String id, name, alias, password;

		final List<String> roles, departments;

		final Map<String, String> properties = new HashMap<String, String>();

		User(Element e) {
			id = e.getAttribute("id");
			name = e.hasAttribute("name") ? e.getAttribute("name") : id;
			alias = attr(e, "alias");
			password = e.getAttribute("password");
			roles = Collections.unmodifiableList(list(e.getAttribute("roles")));
			departments = list(e.getAttribute("departments"));
			NodeList props = e.getElementsByTagName("property");
			for (int i = 0; i < props.getLength(); i++) {
				Element p = (Element) props.item(i);
				properties.put(p.getAttribute("name"), p.getAttribute("value"));
			}
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}
	}

	public static class Role implements IRole {

		final String id;

		Role(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	public static class Department implements IDepartment {

		final String id, orgId, name, alias, desc, type, parent;

		Department(Element e) {
			id = e.getAttribute("id");
			orgId = e.hasAttribute("orgId") ? e.getAttribute("orgId") : id;
			name = attr(e, "name");
			alias = attr(e, "alias");
			desc = attr(e, "desc");
			type = e.hasAttribute("type") ? e.getAttribute("type") : "DEPARTMENT";
			parent = attr(e, "parent");
		}

		public String getId() {
			return id;
		}

		public String getOrgId() {
			return orgId;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		public String getDesc() {
			return desc;
		}
	}

	public static class Function implements IFunction {

		final String id;

		Function(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
