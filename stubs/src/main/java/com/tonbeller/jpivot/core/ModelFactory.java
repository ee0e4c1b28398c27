// Replaces JPivot: creates a model with its extensions from a config.xml.
package com.tonbeller.jpivot.core;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * config.xml: &lt;model class="..."&gt;&lt;extension id="..." class="..."/&gt;...&lt;/model&gt;.
 * Without a URL an XMLA model with the standard extensions is created.
 */
public class ModelFactory {
	private static final String[][] DEFAULTS = { { "sortRank", "com.tonbeller.jpivot.xmla.XMLA_SortRank" },
			{ "drillReplace", "com.tonbeller.jpivot.olap.query.DrillReplaceExt" },
			{ "drillExpandMember", "com.tonbeller.jpivot.olap.query.DrillExpandMemberExt" } };

	public static Object instance(URL url) throws Exception {
		String modelClass = "com.tonbeller.jpivot.xmla.XMLA_Model";
		String[][] exts = DEFAULTS;
		if (url != null) {
			try (InputStream in = url.openStream()) {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
				modelClass = root.getAttribute("class");
				NodeList nl = root.getElementsByTagName("extension");
				exts = new String[nl.getLength()][];
				for (int i = 0; i < exts.length; i++) {
					Element e = (Element) nl.item(i);
					exts[i] = new String[] { e.getAttribute("id"), e.getAttribute("class") };
				}
			}
		}
		Object model = Class.forName(modelClass).getDeclaredConstructor().newInstance();
		Method add = model.getClass().getMethod("addExtension", Extension.class);
		for (String[] x : exts) {
			Extension ext = (Extension) Class.forName(x[1]).getDeclaredConstructor().newInstance();
			ext.setId(x[0]);
			add.invoke(model, ext);
		}
		return model;
	}
}
