// Stand-in for the host's (BI server's) operation log: keeps the entries in memory and writes them to the log.
package bof.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class OperationLogModule implements IOperationLogModule {

	private static final Logger log = Logger.getLogger(OperationLogModule.class);

	private final List<String[]> entries = Collections.synchronizedList(new ArrayList<String[]>());

	public void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId) {
		entries.add(new String[] { String.valueOf(System.currentTimeMillis()), userName, userAlias, operation, detail, sessionId });
		log.info(userName + " (" + userAlias + ", session " + sessionId + "): " + operation + " - " + detail);
	}

	/** The entries so far: time (ms), user name, user alias, operation, detail, session id. */
	public List<String[]> getEntries() {
		return entries;
	}
}
