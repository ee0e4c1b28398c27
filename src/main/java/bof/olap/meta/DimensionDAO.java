/*
 * Deletes dimensions with a cascade: both delete routes first remove the dimension's hierarchies
 * through DimensionHierarchyDAO.deleteAll, then the dimension row.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

/**
 * 维度数据访问对象类
 *
 */
public class DimensionDAO extends AbstractDAO<Dimension,String> {

	/**
	 * Routes through deleteById so that the hierarchy cascade is not skipped.
	 */
	public void delete(Dimension object){
		deleteById(object.getId());
	}
	public void deleteById(String id){
		List<DimensionHierarchy> hierarchies = OlapDAOFactory.getDimensionHierarchyDAO().getHierarchiesByDimension(id);
		if(hierarchies!=null){
			OlapDAOFactory.getDimensionHierarchyDAO().deleteAll(hierarchies);
		}
		super.deleteById(id);
	}
	DimensionDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
}
