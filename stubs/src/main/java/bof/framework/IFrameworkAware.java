// Stand-in for the host's (BI server's) injection of the framework into a module.
package bof.framework;

public interface IFrameworkAware {

	void setFramework(IFramework framework);
}
