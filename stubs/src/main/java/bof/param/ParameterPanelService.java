// Stand-in for the host's parameter panel service (BI server): opens panels and keeps the provider class per ParamType.
package bof.param;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ParameterPanelService implements IParameterPanelService {
	private final Map<ParamType, Class<? extends IParamValueProvider>> providers = new ConcurrentHashMap<ParamType, Class<? extends IParamValueProvider>>();

	private final Map<String, ParameterPanel> panels = new ConcurrentHashMap<String, ParameterPanel>();

	public ParameterPanelService() {
	}

	public IParameterPanel openParameterPanel() {
		ParameterPanel panel = new ParameterPanel(this, UUID.randomUUID().toString().replace("-", ""));
		panels.put(panel.getClientId(), panel);
		return panel;
	}

	public void registerProvider(ParamType type, Class<? extends IParamValueProvider> providerClass) {
		providers.put(type, providerClass);
	}

	/** The open panel with that client id, or null. */
	public IParameterPanel getParameterPanel(String clientId) {
		return panels.get(clientId);
	}

	/** A new initialised provider of the class registered for the type. */
	IParamValueProvider createProvider(ParamType type, IParameterPanel panel) {
		Class<? extends IParamValueProvider> c = providers.get(type);
		if (c == null)
			throw new IllegalStateException("No parameter value provider registered for " + type);
		try {
			IParamValueProvider p = c.getDeclaredConstructor().newInstance();
			p.init(panel);
			return p;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create provider " + c.getName(), e);
		}
	}

	void closed(ParameterPanel panel) {
		panels.remove(panel.getClientId());
	}
}
