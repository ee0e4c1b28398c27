/*
 * Cube persistence with cascading deletion: removing a cube first deletes its member settings and
 * its formatter record through the factory DAOs, then deletes the cube row itself.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

/**
 * Cube数据访问对象类
 */
public class CubeDAO extends AbstractDAO<Cube,String> {

	CubeDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	@Override
	public void deleteById(String id) {
		//删除此立方体的成员设置
		OlapDAOFactory.getMemberSettingDAO().deleteByCubeID(id);
		
		CubeFormatter targetFormater = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(id);
		if(targetFormater != null){
			OlapDAOFactory.getCubeFormatterDAO().delete(targetFormater);
		}
		
		super.deleteById(id);
	}
}
