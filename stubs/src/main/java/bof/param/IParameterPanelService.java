// Stand-in for the host's parameter panel service (BI server).
package bof.param;

public interface IParameterPanelService {
	IParameterPanel openParameterPanel();

	void registerProvider(ParamType type, Class<? extends IParamValueProvider> providerClass);
}
