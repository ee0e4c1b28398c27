// Stand-in for the host's (BI server's) status of a catalogue node.
package bof.catalogtree;

public enum ResourceStatus {
	IMPORTWAITING
}
