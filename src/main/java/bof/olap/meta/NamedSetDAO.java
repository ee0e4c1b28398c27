/*
 * Looks up named sets by report, by cube, or by cube plus a name or an alias, each through a named
 * query with the NamedSet prefix. Each Report and Global pair takes identical parameters, so those
 * query definitions decide which sets count as report-level or global. OlapQueryDAO uses
 * getByReportId to remove a query's sets when the query is deleted.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

public class NamedSetDAO extends AbstractDAO<NamedSet,String>{

	NamedSetDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public List<NamedSet> getByReportId(String reportId){
		return findByNamedQuery("NamedSet.getByReportId",new Object[]{reportId});
	}
	public List<NamedSet> getByCubeId(String cubeId){
		 return findByNamedQuery("NamedSet.getByCubeId",new Object[]{cubeId});
	}
	public List<NamedSet> getReportByCubeIdAndName(String cubeId,String name){
		 return findByNamedQuery("NamedSet.getReportByCubeIdAndName",new Object[]{cubeId,name});
	}
	public List<NamedSet> getGlobalByCubeIdAndName(String cubeId,String name){
		 return findByNamedQuery("NamedSet.getGlobalByCubeIdAndName",new Object[]{cubeId,name});
	}
	public List<NamedSet> getReportByCubeIdAndAlias(String cubeId,String alias){
		 return findByNamedQuery("NamedSet.getReportByCubeIdAndAlias",new Object[]{cubeId,alias});
	}
	public List<NamedSet> getGlobalByCubeIdAndAlias(String cubeId,String alias){
		 return findByNamedQuery("NamedSet.getGlobalByCubeIdAndAlias",new Object[]{cubeId,alias});
	}
	
}
