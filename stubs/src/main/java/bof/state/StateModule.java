// Stand-in for the host's (BI server's) state module: bound to the request being served, per thread.
package bof.state;

import bof.BOFException;
import bof.user.IUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The gateway calls bind(request) before a module call and unbind() after it. The logged-in user is kept in
 * the session under USER_KEY.
 */
public class StateModule implements IStateModule {

	public static final String USER_KEY = "bof.state.currentUser";

	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	private final ThreadLocal<HttpSession> session = new ThreadLocal<HttpSession>();

	/** Binds the request and its session (created if need be) to the current thread. */
	public void bind(HttpServletRequest request) {
		setRequest(request);
		setSession(request.getSession(true));
	}

	public void unbind() {
		request.remove();
		session.remove();
	}

	public void setRequest(HttpServletRequest request) {
		this.request.set(request);
	}

	public void setSession(HttpSession session) {
		this.session.set(session);
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public HttpSession getSession() {
		return session.get();
	}

	public IUser getCurrentUser() {
		HttpSession s = session.get();
		return s == null ? null : (IUser) s.getAttribute(USER_KEY);
	}

	public Object getSessionAttribute(String key) {
		return session().getAttribute(key);
	}

	public void setSessionAttribute(String key, Object value) {
		session().setAttribute(key, value);
	}

	public void removeSessionAttribute(String key) {
		session().removeAttribute(key);
	}

	private HttpSession session() {
		HttpSession s = session.get();
		if (s == null) {
			throw new BOFException("NO_SESSION").setDetail("no request is bound to the state module");
		}
		return s;
	}
}
