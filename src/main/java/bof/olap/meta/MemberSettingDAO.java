/*
 * Finds and deletes a cube's member settings through named queries, either one setting by cube id
 * and name or all settings for a cube.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

/**
 * 成员设置数据访问对象类
 */
public class MemberSettingDAO extends AbstractDAO<MemberSetting,String> {

	MemberSettingDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public MemberSetting getByCubeIdAndName(String cubeId, String name){
		return (MemberSetting) findByNamedQueryUnique("MemberSetting.getByCubeIdAndName",new Object[]{cubeId,name});
	}

	public List<MemberSetting> getByCubeId(String cubeId){
		return findByNamedQuery("MemberSetting.getByCubeId",new Object[]{cubeId});
	}
	
	/**
	 * Bulk delete of every setting for the cube; CubeDAO.deleteById calls this before deleting the
	 * cube.
	 */
	public int deleteByCubeID(String cubeId){
		return executeNamedQuery("MemberSetting.deleteByCubeId",new Object[]{cubeId});
	}
	
	/**
	 * This overload narrows the delete to the setting with the given name.
	 */
	public int deleteByCubeID(String cubeId,String name){
		return executeNamedQuery("MemberSetting.deleteByCubeIdAndName",new Object[]{cubeId,name});
	}
}
