// Stand-in for the host's decision panel service (BI server): keeps the module provider registered per module type.
package bof.decisionpanel;

import bof.decisionpanel.moduleref.IDPModule;
import bof.decisionpanel.moduleref.ModuleType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DecisionPanelModule implements IDecisionPanelModule {
	private final Map<ModuleType, IDPModule> providers = new ConcurrentHashMap<ModuleType, IDPModule>();

	public DecisionPanelModule() {
	}

	public void registerModuleProvider(ModuleType type, IDPModule provider) {
		providers.put(type, provider);
	}

	/** The provider registered for the type, or null. */
	public IDPModule getModuleProvider(ModuleType type) {
		return providers.get(type);
	}
}
