// Stand-in for the host's (BI server's) state module: the current request, its session and the logged-in user.
package bof.state;

import bof.user.IUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface IStateModule {

	void setRequest(HttpServletRequest request);

	void setSession(HttpSession session);

	HttpServletRequest getRequest();

	HttpSession getSession();

	/** The logged-in user of the session, null before log-in. */
	IUser getCurrentUser();

	/** The session's value of the key, null when absent. */
	Object getSessionAttribute(String key);

	void setSessionAttribute(String key, Object value);

	void removeSessionAttribute(String key);
}
