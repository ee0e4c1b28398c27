/*
 * Stores a cube formatter's list of member formatters as one XML string and rebuilds that list on
 * read. createXmlAndSave writes each entry as a member element with memberName, dataType and
 * formatType attributes under a members root, then saves. getCubeFormatterByCubeId loads the
 * record by cube id and parses those attributes back into MemberFormatter objects.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;
import bof.util.XmlUtility;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 立方体格式化类DAO
 *
 */
public class CubeFormatterDAO extends AbstractDAO<CubeFormatter,String> {

	CubeFormatterDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	
	/**
	 * Overwrites the object's formatters string with the new XML, so any earlier value is
	 * replaced. An empty list still yields a bare members root. Returns the saved id cast to
	 * String.
	 */
	public String createXmlAndSave(CubeFormatter object){
		
		Document doc = XmlUtility.newDocument();
		Node root = doc.createElement("members");
		doc.appendChild(root );
		for(int i=0;i<object.getMemberFormatters().size();i++){
			
			Element ele = doc.createElement("member");
			root.appendChild(ele);
			
			ele.setAttribute("memberName", object.getMemberFormatters().get(i).getMemberName());
			ele.setAttribute("dataType",object.getMemberFormatters().get(i).getDataType());
			ele.setAttribute("formatType",object.getMemberFormatters().get(i).getFormatType());

		}
		object.setFormatters(XmlUtility.save(doc));
		
		return (String) super.save(object);
	}
	
	public CubeFormatter getCubeFormatterByCubeId(String cubeId){
		CubeFormatter object = (CubeFormatter) findByNamedQueryUnique("CubeFormatter.getByCubeId", new Object[]{cubeId});
		if(object == null){
			return null;
		}
		Document doc = XmlUtility.parse(object.getFormatters());

		Element root = doc.getDocumentElement();
		// Parsed entries are appended to the list the loaded object already holds, not to a fresh
		// list.
		NodeList nodeList = root.getElementsByTagName("member");
		if(nodeList!=null && nodeList.getLength()>0){
			for(int i=0;i<nodeList.getLength();i++){
				MemberFormatter mf = new MemberFormatter();
				Element ele = (Element)nodeList.item(i);
				mf.setMemberName(ele.getAttribute("memberName"));
				mf.setDataType(ele.getAttribute("dataType"));
				mf.setFormatType(ele.getAttribute("formatType"));

				object.getMemberFormatters().add(mf);
			}
		}
		
		return object;
	}

}
