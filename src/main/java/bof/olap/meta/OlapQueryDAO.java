/*
 * Loads queries together with their chart records. Deletes them with a cascade over the custom
 * members, named sets and charts tied to the query id.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.olap.OlapQueryService;
import bof.repository.AbstractDAO;

import java.util.List;

public class OlapQueryDAO extends AbstractDAO<OlapQuery,String> {

	OlapQueryDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public void deleteById(String id){
		List<CustomMember> customMembers = OlapDAOFactory.getCustomMemberDAO().getByReportId(id);
		if(customMembers!=null){
			OlapDAOFactory.getCustomMemberDAO().deleteAll(customMembers);
		}
		
		List<NamedSet> namedSets = OlapDAOFactory.getNamedSetDAO().getByReportId(id);
		if(namedSets!=null){
			OlapDAOFactory.getNamedSetDAO().deleteAll(namedSets);
		}
		
		// Each chart is deleted through the chart service by its chart id before its query-chart
		// record is removed; the query row goes last.
		List<OlapQueryChart> charts = OlapDAOFactory.getOlapQueryChartDAO().getByOlapQueryId(id);
		if(charts!=null&&charts.size()>0){
			for(OlapQueryChart chart:charts){
				OlapQueryService.getInstance().getChartService().deleteChart(chart.getChartId());
				OlapDAOFactory.getOlapQueryChartDAO().delete(chart);
			}
		}
		
		super.deleteById(id);
	}
	
	public OlapQuery load(String id){
		OlapQuery obj = super.load(id);
		// Charts are fetched even when the load finds nothing, but they are attached only to a
		// found query.
		List<OlapQueryChart> charts = OlapDAOFactory.getOlapQueryChartDAO().getByOlapQueryId(id);
		if(obj!=null){
			obj.setCharts(charts);
		}
		return obj;
	}

}
