// Stand-in for the host's (BI server's) framework: gives the platform configuration (the misspelt name is the host's).
package bof.framework;

public interface IFramework {

	FrameworkConfiguration getFrameworkConfiguraion();
}
