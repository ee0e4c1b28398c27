// Stand-in for the host's (BI server's) resource audit: keeps the ids of imported resources awaiting audit.
package com.galtanor.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class ResAuditBO {

	private static final Logger log = Logger.getLogger(ResAuditBO.class);

	private static final ResAuditBO instance = new ResAuditBO();

	private final List<String> waiting = Collections.synchronizedList(new ArrayList<String>());

	public static ResAuditBO getInstance() {
		return instance;
	}

	public void insertAudit(String resourceId) {
		waiting.add(resourceId);
		log.info("Resource " + resourceId + " awaits audit");
	}

	public List<String> getWaiting() {
		return waiting;
	}
}
