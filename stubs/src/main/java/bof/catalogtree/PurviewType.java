// Stand-in for the host's (BI server's) access levels on catalogue nodes, weakest first.
package bof.catalogtree;

public enum PurviewType {
	READ, REF, WRITE
}
