package bof.olap;

import bof.olap.meta.CustomMember;
import bof.olap.meta.NamedSet;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapQuery;
import bof.olap.meta.OlapQueryChart;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the catalog which stored resources an OLAP report relies on: its cube, its own custom
 * members and named sets, and its charts.
 */
public class OlapGetRelyResource {

	/** The ids of the resources the report relies on; empty if there is no such report. */
	public List<String> getRelyResource(String reportId) {
		List<String> ids = new ArrayList<String>();
		OlapQuery query = OlapDAOFactory.getOlapQueryDAO().load(reportId);
		if (query == null)
			return ids;
		ids.add(query.getCubeId());
		for (CustomMember member : OlapDAOFactory.getCustomMemberDAO().getByReportId(reportId))
			ids.add(member.getId());
		for (NamedSet set : OlapDAOFactory.getNamedSetDAO().getByReportId(reportId))
			ids.add(set.getId());
		for (OlapQueryChart chart : query.getCharts())
			ids.add(chart.getChartId());
		return ids;
	}
}
