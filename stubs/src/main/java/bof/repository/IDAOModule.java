// Stand-in for the host's (BI server's) persistence service: the module's persistent classes and their sessions.
package bof.repository;

import java.util.function.Function;

import org.hibernate.Session;

public interface IDAOModule {

	/** Registers a persistent class; its mapping is bof/olap/meta/&lt;Class&gt;.hbm.xml beside it. */
	void addPOJOClass(Class<?> pojoClass);

	/** Runs the work in a new session and transaction, committed when it returns. */
	<R> R execute(Function<Session, R> work);
}
