// Stand-in for the host's macro module (BI server): a script attached to a resource and an event.
package bof.macro;

public interface IMacroModule {
	String getId();

	String getName();

	String getEventName();

	String getMetaInfo();

	String getScript();

	boolean isDisabled();
}
