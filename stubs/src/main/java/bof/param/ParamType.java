// Stand-in for the host's parameter kinds that value providers are registered for (BI server).
package bof.param;

public enum ParamType {
	OLAP
}
