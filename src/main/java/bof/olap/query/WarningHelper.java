/*
 * Keeps an in-memory list of warning definitions for one OLAP query and syncs it with the query's
 * macro modules whose event is onWarning. loadWarnings appends warnings parsed from those modules,
 * and create, update and remove edit the list. saveWarnings deletes every onWarning module of the
 * query, then writes one module per listed warning. reloadWarnings clears the list before loading,
 * which loadWarnings alone does not do.
 */
package bof.olap.query;

import bof.macro.IMacroModule;
import bof.macro.IMacroService;
import bof.macro.ModuleType;
import bof.macro.ResourceType;
import bof.olap.OlapQueryService;
import bof.olap.meta.WarningBO;
import bof.util.StringUtil;
import bof.util.XmlUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WarningHelper {
	// Warning列表
	private List<WarningBO> warnings = new ArrayList<WarningBO>();

	//创建一个新的Warning
	public WarningBO createWarning(WarningBO clientWarningBO)
	{
		// Copies the client fields into a fresh WarningBO, leaving its id as the WarningBO
		// constructor sets it, and appends it to the list.
		WarningBO warningBO = new WarningBO();
		warningBO.setName(clientWarningBO.getName());
		warningBO.setAlias(clientWarningBO.getAlias());
		warningBO.setApplyTo(clientWarningBO.getApplyTo());
		warningBO.setValueSettings(clientWarningBO.getValueSettings());
		warningBO.setAdvancedScript(clientWarningBO.getAdvancedScript());
		warningBO.setDisable(clientWarningBO.isDisable());
	    warnings.add(warningBO);
	    
	    return warningBO;
	}
	
	//删除一个已经存在的Warning
	public boolean removeWarning(String warningId)
	{
		Iterator<WarningBO> it = warnings.iterator();
		while(it.hasNext())
		{
			WarningBO warn = it.next();
			// Only the first warning with this id is removed; false means none matched.
			if (warn.getId().equals(warningId))
			{
				it.remove();
			    return true;
			}
		}
		return false;
	}
	
	//修改Warning，先查找到原始的值，然后修改
	public void updateWarning(WarningBO clientWarningBO)
	{
		WarningBO warn = getWarning(clientWarningBO.getId());
		// An unknown id leaves the list untouched, without any error.
		if (warn != null)
		{
			warn.setName(clientWarningBO.getName());
			warn.setAlias(clientWarningBO.getAlias());
			warn.setApplyTo(clientWarningBO.getApplyTo());
			warn.setValueSettings(clientWarningBO.getValueSettings());
			warn.setAdvancedScript(clientWarningBO.getAdvancedScript());
			warn.setDisable(clientWarningBO.isDisable());
		}
	}
	
	//返回warnings
	public List<WarningBO> getWarnings() {
		return warnings;
	}

	//根据olapQueryId，从宏模块中载入对应的Warning
	public void loadWarnings(String olapQueryId)
	{
		IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        List<? extends IMacroModule> modules = macroService.getMacroModulesByResId(olapQueryId);
        
        for (IMacroModule module : modules) {
        	// Modules of other events on the same resource are skipped.
        	if (!module.getEventName().equals("onWarning"))
        		continue;
        	
        	WarningBO warning = moduleToWarning(module);
        	// Appends without clearing, so calling this twice lists each warning twice.
        	warnings.add(warning);
        }
	}
	
	//保存所有的Warnings，先删除已有的Warning宏模块，然后创建
	public void saveWarnings(String olapQueryId)
	{
		IMacroService macroService = OlapQueryService.getInstance().getMacroService();
		
		// 清空先前的报警列表
        List<? extends IMacroModule> modules = macroService.getMacroModulesByResId(olapQueryId);
        // Deleting first means a warning removed from the list also disappears from storage once
        // saved.
        for (IMacroModule module : modules) {
        	if (!module.getEventName().equals("onWarning"))
				continue;
        	macroService.removeMacroModule(module.getId());
        }
        
        Document doc =XmlUtility.newDocument();
        // toXmlNode is given the document element, so a placeholder root is created for it.
        doc.appendChild(doc.createElement("dummy"));
        
        // 插入新保存的报警列表
        for (WarningBO warningBO : warnings) { 
    		Element elemWarning = warningBO.toXmlNode(doc.getDocumentElement());  
     		String metaInfo = XmlUtility.save(elemWarning);  
     		// The warning's XML goes into the module's meta info and its generated script into the
     		// script, both read back by moduleToWarning.
     		macroService.createMacroModule(olapQueryId, warningBO.getName(), ModuleType.ServerSide, ResourceType.olapQuery.name(), "onWarning", metaInfo, warningBO.toScript(), warningBO.isDisable());
     	}
	}
	
	//重新载入Warning
	public void reloadWarnings(String id)
	{
		warnings.clear();
		loadWarnings(id);
	}
	
	private static WarningBO moduleToWarning(IMacroModule module)
	{
		WarningBO warning;
		
		String metaInfo = module.getMetaInfo();
		// A module without meta info is rebuilt from the module's id, name and script alone.
		if (StringUtil.isNullOrEmpty(metaInfo)) {
			warning = new WarningBO();
			warning.setId(module.getId());
			warning.setName(module.getName());
			warning.setAdvancedScript(module.getScript());
		} else  {
			Document doc = XmlUtility.parse(metaInfo);
			warning = new WarningBO(doc.getDocumentElement());
			// 已有高级脚本时，使用宏模块中保存的脚本
			if(!StringUtil.isNullOrEmpty(warning.getAdvancedScript())) {
				warning.setAdvancedScript(module.getScript());
			}
		}
		
		// The disabled flag always comes from the module, overriding whatever the meta info held.
		warning.setDisable(module.isDisabled());
		
		return warning;
	}
	
	//以warningId为依据，在warnings中找到一个已经存在的warning
	private WarningBO getWarning(String warningId)
	{
		// Linear search by id; null when no warning matches.
		for(WarningBO warn : warnings)
		{
			if (warn.getId().equals(warningId))
				return warn;
		}
		return null;
	}
}
