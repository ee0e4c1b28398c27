// Stand-in for the host's macro service (BI server).
package bof.macro;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public interface IMacroService {
	/** Runs the given scripts for the event; source and args are what the scripts see. */
	void fire(Object source, String resourceType, String eventName, Object[] args, List<String> scripts, boolean throwError);

	/** Runs the enabled macro modules of the source's resource for the event. */
	void fire(Object source, String resourceType, String eventName, Object[] args, boolean throwError);

	List<? extends IMacroModule> getMacroModulesByResId(String resId);

	List<? extends IMacroGuide> getMacroGuidesByResId(String resId);

	void createMacroModule(String resId, String name, ModuleType moduleType, String resourceType, String eventName, String metaInfo,
			String script, boolean disabled);

	void removeMacroModule(String id);

	void createMacroModuleElement(IMacroModule module, TransformerHandler handler) throws SAXException;

	void createMacroGuideElement(IMacroGuide guide, TransformerHandler handler) throws SAXException;

	void importMacroModule(Element element);

	void importMacroGuide(Element element);

	/** All scripts of the resource's modules, one after another. */
	String getMacroContentByResourceId(String resId);

	/** The ids of the resources a script names. */
	List<String> getResourceIdsFromContent(String content);
}
