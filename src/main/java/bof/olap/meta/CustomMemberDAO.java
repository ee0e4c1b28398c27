/*
 * Looks up custom members through named queries: by report, by cube, or by cube plus a name or an
 * alias. Each Report and Global pair passes identical parameters and differs only in the named
 * query it runs, so those query definitions decide which members count as report-level or global.
 * OlapQueryDAO uses getByReportId when deleting a query.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

public class CustomMemberDAO extends AbstractDAO<CustomMember,String>{

	/**
	 * The constructor is package-private, so instances come from OlapDAOFactory in this package.
	 */
	CustomMemberDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public List<CustomMember> getByReportId(String reportId){
		return findByNamedQuery("CustomMember.getByReportId",new Object[]{reportId});
	}
	public List<CustomMember> getByCubeId(String cubeId){
		 return findByNamedQuery("CustomMember.getByCubeId",new Object[]{cubeId});
	}
	public List<CustomMember> getReportByCubeIdAndName(String cubeId,String name){
		 return findByNamedQuery("CustomMember.getReportByCubeIdAndName",new Object[]{cubeId,name});
	}
	public List<CustomMember> getGlobalByCubeIdAndName(String cubeId,String name){
		 return findByNamedQuery("CustomMember.getGlobalByCubeIdAndName",new Object[]{cubeId,name});
	}
	public List<CustomMember> getReportByCubeIdAndAlias(String cubeId,String alias){
		 return findByNamedQuery("CustomMember.getReportByCubeIdAndAlias",new Object[]{cubeId,alias});
	}
	public List<CustomMember> getGlobalByCubeIdAndAlias(String cubeId,String alias){
		 return findByNamedQuery("CustomMember.getGlobalByCubeIdAndAlias",new Object[]{cubeId,alias});
	}
	
}
