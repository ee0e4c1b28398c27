/*
 * Finds hierarchies by dimension, or by cube and name, and deletes them after clearing their
 * purview filters. Both delete and deleteById remove HierarchyPurviewFilter rows by hierarchy id
 * before removing the hierarchy itself.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

/**
 * 维度层次数据访问对象类
 *
 */
public class DimensionHierarchyDAO extends AbstractDAO<DimensionHierarchy,String> {

	DimensionHierarchyDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public List<DimensionHierarchy> getHierarchiesByDimension(String dimId){
		 return findByNamedQuery("DimensionHierarchy.getByDimension",new Object[]{dimId});
	}
	
	public DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId,String hierarchyName){
		// A unique lookup whose named query takes the cube id and the hierarchy name, in that
		// order.
		return (DimensionHierarchy) findByNamedQueryUnique("DimensionHierarchy.getByName",new Object[]{cubeId,hierarchyName});
	}
	
	public void delete(DimensionHierarchy hier){
		OlapDAOFactory.getHierarchyPurviewFilterDAO().deleteByHierarchyID(hier.getId());
		super.delete(hier);
	}
	public void deleteById(String id){
		OlapDAOFactory.getHierarchyPurviewFilterDAO().deleteByHierarchyID(id);
		super.deleteById(id);
	}
}
