// Stand-in for the host's (BI server's) client-to-service bridge: the browser client calls the module's
// services by name through it.
package bof.host;

import bof.BOFException;
import bof.net.sf.json.JSONArray;
import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.olap.client.OlapQueryClientService;
import bof.state.StateModule;
import bof.user.IDepartment;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.UserManagerModule;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.util.JSONUtils;

import org.apache.log4j.Logger;

/**
 * A POST with className, methodName and params (a JSON array) calls that method on the module's
 * service of that name, or logs in or out (className "Login", methods login(name, password) and
 * logout()), with the state module bound to the request. The answer is {"result": value}, or
 * {"errorCode": code, "message": text} for a BOFException.
 */
public class ServiceGateway extends HttpServlet {

	private static final Logger log = Logger.getLogger(ServiceGateway.class);

	private final StateModule state;

	private final UserManagerModule users;

	private final Map<String, Object> services = new HashMap<String, Object>();

	public ServiceGateway(StateModule state, UserManagerModule users) {
		this.state = state;
		this.users = users;
		services.put("OlapMetadataService", OlapMetadataService.getInstance());
		services.put("OlapQueryService", OlapQueryService.getInstance());
		services.put("OlapQueryClientService", OlapQueryClientService.getInstance());
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		String className = request.getParameter("className");
		String methodName = request.getParameter("methodName");
		String params = request.getParameter("params");
		List<?> args = params == null || params.isEmpty() ? Collections.emptyList() : JSONArray.toList(JSONArray.fromString(params));
		String answer;
		state.bind(request);
		try {
			Object result;
			if ("Login".equals(className)) {
				result = "logout".equals(methodName) ? null : users.login((String) args.get(0), (String) args.get(1)).getName();
				if ("logout".equals(methodName)) {
					users.logout();
				}
			} else {
				Object service = services.get(className);
				if (service == null) {
					throw new BOFException("SERVICE_NOT_FOUND").setDetail(className);
				}
				if (state.getCurrentUser() == null) {
					throw new BOFException("USER_NOT_LOGIN");
				}
				result = invoke(service, methodName, args);
			}
			answer = "{\"result\":" + json(result, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>())) + "}";
		} catch (BOFException e) {
			log.warn(className + "." + methodName + ": " + e.getMsg(), e);
			answer = "{\"errorCode\":" + JSONUtils.quote(String.valueOf(e.getErrorCode())) + ",\"message\":"
					+ JSONUtils.quote(e.getMsg()) + "}";
		} finally {
			state.unbind();
		}
		response.setContentType("application/json; charset=UTF-8");
		response.getWriter().write(answer);
	}

	/** Calls the public method of that name whose parameters the arguments convert to. */
	private Object invoke(Object service, String name, List<?> args) {
		for (Method m : service.getClass().getMethods()) {
			if (!m.getName().equals(name) || m.getParameterCount() != args.size()) {
				continue;
			}
			Object[] values = new Object[args.size()];
			try {
				for (int i = 0; i < values.length; i++) {
					values[i] = convert(args.get(i), m.getGenericParameterTypes()[i]);
				}
			} catch (IllegalArgumentException e) {
				continue;
			}
			try {
				return m.invoke(service, values);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof BOFException) {
					throw (BOFException) e.getCause();
				}
				throw new BOFException("SERVICE_ERROR", e.getCause());
			} catch (IllegalAccessException e) {
				throw new BOFException("SERVICE_ERROR", e);
			}
		}
		throw new BOFException("SERVICE_METHOD_NOT_FOUND").setDetail(name + " with " + args.size() + " parameters");
	}

	/**
	 * A JSON value (String, Number, Boolean, List, Map or null) as a value of the type given; a host role,
	 * user or department is the user manager's one of that id (the object's id, or a plain string).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object convert(Object v, Type type) {
		Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
		if (v == null) {
			if (raw.isPrimitive()) {
				throw new IllegalArgumentException("null for " + raw);
			}
			return null;
		}
		try {
			if (raw == String.class) {
				return v instanceof String ? v : json(v, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
			}
			if (raw == Object.class) {
				return v;
			}
			if (raw == IRole.class || raw == IUser.class || raw == IDepartment.class) {
				String id = String.valueOf(v instanceof Map ? ((Map<?, ?>) v).get("id") : v);
				return raw == IRole.class ? users.getRoleById(id) : raw == IUser.class ? users.getUserById(id) : users.getDepartmentById(id);
			}
			String s = v.toString();
			if (raw == int.class || raw == Integer.class) {
				return Integer.valueOf(s.endsWith(".0") ? s.substring(0, s.length() - 2) : s);
			}
			if (raw == long.class || raw == Long.class) {
				return Long.valueOf(s);
			}
			if (raw == double.class || raw == Double.class) {
				return Double.valueOf(s);
			}
			if (raw == boolean.class || raw == Boolean.class) {
				if (!"true".equals(s) && !"false".equals(s)) {
					throw new IllegalArgumentException(s);
				}
				return Boolean.valueOf(s);
			}
			if (raw.isEnum()) {
				return Enum.valueOf((Class<Enum>) raw, s);
			}
			if (v instanceof List) {
				if (raw.isArray()) {
					Object array = Array.newInstance(raw.getComponentType(), ((List<?>) v).size());
					for (int i = 0; i < Array.getLength(array); i++) {
						Array.set(array, i, convert(((List<?>) v).get(i), raw.getComponentType()));
					}
					return array;
				}
				if (raw.isAssignableFrom(ArrayList.class)) {
					Type element = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
					List<Object> list = new ArrayList<Object>();
					for (Object e : (List<?>) v) {
						list.add(convert(e, element));
					}
					return list;
				}
			}
			if (v instanceof Map && !raw.isInterface() && !raw.isArray()) {
				if (raw.isAssignableFrom(HashMap.class)) {
					return v;
				}
				Object bean = raw.getDeclaredConstructor().newInstance();
				for (PropertyDescriptor p : Introspector.getBeanInfo(raw).getPropertyDescriptors()) {
					if (p.getWriteMethod() != null && ((Map<?, ?>) v).containsKey(p.getName())) {
						p.getWriteMethod().invoke(bean, convert(((Map<?, ?>) v).get(p.getName()), p.getWriteMethod().getGenericParameterTypes()[0]));
					}
				}
				return bean;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		throw new IllegalArgumentException(v + " for " + type);
	}

	/** The JSON text of a value; a bean through its properties, none twice on one path. */
	private static String json(Object v, Set<Object> path) {
		if (v == null || v instanceof Double && ((Double) v).isNaN()) {
			return "null";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof CharSequence || v instanceof Character || v instanceof Enum || v instanceof java.util.Date
				|| v.getClass().getName().startsWith("bof.net.sf.json.")) {
			return v.getClass().getName().startsWith("bof.net.sf.json.") ? v.toString() : JSONUtils.quote(v.toString());
		}
		if (!path.add(v)) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		try {
			if (v instanceof Map) {
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					sb.append(sb.length() == 0 ? "{" : ",").append(JSONUtils.quote(String.valueOf(e.getKey()))).append(':')
							.append(json(e.getValue(), path));
				}
				return sb.length() == 0 ? "{}" : sb.append('}').toString();
			}
			if (v instanceof Collection || v.getClass().isArray()) {
				Object[] items = v instanceof Collection ? ((Collection<?>) v).toArray() : null;
				int n = items != null ? items.length : Array.getLength(v);
				for (int i = 0; i < n; i++) {
					sb.append(i == 0 ? "[" : ",").append(json(items != null ? items[i] : Array.get(v, i), path));
				}
				return n == 0 ? "[]" : sb.append(']').toString();
			}
			for (PropertyDescriptor p : Introspector.getBeanInfo(v.getClass(), Object.class).getPropertyDescriptors()) {
				if (p.getReadMethod() != null && p.getReadMethod().getParameterCount() == 0) {
					Object value;
					try {
						value = p.getReadMethod().invoke(v);
					} catch (Exception e) {
						continue;
					}
					sb.append(sb.length() == 0 ? "{" : ",").append(JSONUtils.quote(p.getName())).append(':').append(json(value, path));
				}
			}
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		} catch (java.beans.IntrospectionException e) {
			return "null";
		} finally {
			path.remove(v);
		}
	}
}
