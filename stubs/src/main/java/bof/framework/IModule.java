// Stand-in for the host's (BI server's) module contract: called once after the host services are injected.
package bof.framework;

public interface IModule {

	void activate();
}
