// Stand-in for the host's kinds of resources that macros attach to (BI server).
package bof.macro;

public enum ResourceType {
	olapQuery
}
