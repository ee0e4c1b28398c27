// Stand-in for the host's decision panel module kinds (BI server).
package bof.decisionpanel.moduleref;

public enum ModuleType {
	OLAP
}
