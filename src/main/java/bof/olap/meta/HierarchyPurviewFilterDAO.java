/*
 * Reads and bulk-deletes hierarchy purview filters through named queries keyed by hierarchy id or
 * cube id.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

/**
 * 
 * 层次成员过滤器DAO
 */
public class HierarchyPurviewFilterDAO extends
		AbstractDAO<HierarchyPurviewFilter, String> {

	HierarchyPurviewFilterDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	/**
	 * Runs a delete named query and returns the int that executeNamedQuery gives.
	 * DimensionHierarchyDAO calls it before removing a hierarchy.
	 */
	public int deleteByHierarchyID(String hierarchyID){
		return executeNamedQuery("HierarchyPurviewFilter.deleteByHierarchyID",new Object[]{hierarchyID});
	}
	
	public List<HierarchyPurviewFilter> getByHierarchyID(String hierarchyID){
		return findByNamedQuery("HierarchyPurviewFilter.getByHierarchyID",new Object[]{hierarchyID});
	}

	public List<HierarchyPurviewFilter> getByCubeID(String cubeId) {
		return findByNamedQuery("HierarchyPurviewFilter.getByCubeID",new Object[]{cubeId});
	}
	
}
