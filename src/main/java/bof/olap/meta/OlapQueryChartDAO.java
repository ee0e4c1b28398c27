/*
 * Persists query-chart records keyed by OlapqueryChartKey and lists the records of one query
 * through a named query.
 */
package bof.olap.meta;

import bof.olap.OlapMetadataService;
import bof.repository.AbstractDAO;

import java.util.List;

public class OlapQueryChartDAO extends AbstractDAO<OlapQueryChart,OlapqueryChartKey> {

	OlapQueryChartDAO(){
		super(OlapMetadataService.getInstance().getDaoModule());
	}
	
	public List<OlapQueryChart> getByOlapQueryId(String olapQueryId){
		return findByNamedQuery("OlapQueryChart.getByOlapQueryId",new Object[]{olapQueryId});
	}

}
