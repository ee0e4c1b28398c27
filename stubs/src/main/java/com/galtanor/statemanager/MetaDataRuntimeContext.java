// Stand-in for the host's runtime metadata context (BI server): the business views open at run time.
package com.galtanor.statemanager;

import com.galtanor.metadata.BusinessViewBO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataRuntimeContext {
	private static final MetaDataRuntimeContext INSTANCE = new MetaDataRuntimeContext();

	/** Open business views by id. */
	public final Map<String, BusinessViewBO> businessViewPool = new ConcurrentHashMap<String, BusinessViewBO>();

	private MetaDataRuntimeContext() {
	}

	public static MetaDataRuntimeContext getMetaDataRuntimeContext() {
		return INSTANCE;
	}
}
