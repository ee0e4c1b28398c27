// Stand-in for the host's macro guide (BI server): a stored guide text attached to a resource.
package bof.macro;

public interface IMacroGuide {
	String getId();
}
