// Stand-in for the host's macro module (BI server): a row of t_macro_module.
package bof.macro;

public class MacroModule implements IMacroModule {
	final String id, resId, name, moduleType, resourceType, eventName, metaInfo, script;

	final boolean disabled;

	MacroModule(String id, String resId, String name, String moduleType, String resourceType, String eventName, String metaInfo,
			String script, boolean disabled) {
		this.id = id;
		this.resId = resId;
		this.name = name;
		this.moduleType = moduleType;
		this.resourceType = resourceType;
		this.eventName = eventName;
		this.metaInfo = metaInfo;
		this.script = script;
		this.disabled = disabled;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEventName() {
		return eventName;
	}

	public String getMetaInfo() {
		return metaInfo;
	}

	public String getScript() {
		return script;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
