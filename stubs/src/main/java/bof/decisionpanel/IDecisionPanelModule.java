// Stand-in for the host's decision panel service (BI server).
package bof.decisionpanel;

import bof.decisionpanel.moduleref.IDPModule;
import bof.decisionpanel.moduleref.ModuleType;

public interface IDecisionPanelModule {
	void registerModuleProvider(ModuleType type, IDPModule provider);
}
