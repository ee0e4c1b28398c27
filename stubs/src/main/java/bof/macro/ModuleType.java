// Stand-in for the host's macro module kinds (BI server).
package bof.macro;

public enum ModuleType {
	ServerSide
}
