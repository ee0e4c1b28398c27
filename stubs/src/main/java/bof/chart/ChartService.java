// Stand-in for the host's chart service (BI server): keeps chart definitions (t_chart) and the data providers bound
// to open charts, and hands out the providers' data; it draws nothing.
package bof.chart;

import bof.chart.chartdata.AbstractChartDataProvider;
import bof.chart.chartdata.BaseChartData;
import bof.chart.chartdata.ChartCellData;
import bof.chart.chartdata.ChartDataField;
import bof.chart.chartdefine.AxisType;
import bof.chart.chartdefine.ChartField;
import bof.chart.chartdefine.FlashInfo;
import bof.chart.chartdefine.IBaseChartDefine;
import bof.chart.chartdefine.IChartDefine;
import bof.chart.chartdefine.map.IMapDefine;
import bof.chart.chartdefine.map.MapField;
import bof.chart.repository.Chart;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * A chart's content is {@code <chart width height><extendInfo>module settings</extendInfo></chart>}, a map's
 * (type "map") {@code <map width height codeField>...</map>}; width and height default to 400 and 300. Every chart
 * plays the movie chartflashs/Chart.swf of the host's web files.
 */
public class ChartService implements IChartService {
	private static final String MOVIE = "Chart.swf";

	private final DataSource ds;

	private final Map<String, OpenChart> open = new ConcurrentHashMap<String, OpenChart>();

	/** Creates the chart table where absent. */
	public ChartService(DataSource ds) throws SQLException {
		this.ds = ds;
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			st.executeUpdate("create table if not exists t_chart (c_id varchar(255) primary key, c_type varchar(255), c_content clob, "
					+ "c_externa_content clob)");
		}
	}

	public String openChart(String chartId) {
		Chart chart = getChart(chartId);
		if (chart == null)
			throw new IllegalArgumentException("No chart " + chartId);
		OpenChart oc = new OpenChart(chart);
		String clientId = UUID.randomUUID().toString().replace("-", "");
		open.put(clientId, oc);
		return clientId;
	}

	private OpenChart get(String chartClientId) {
		OpenChart oc = open.get(chartClientId);
		if (oc == null)
			throw new IllegalArgumentException("No open chart " + chartClientId);
		return oc;
	}

	public IChartDefine getChartDefine(String chartClientId) {
		OpenChart oc = open.get(chartClientId);
		return oc == null ? null : oc.define;
	}

	public IChartBO getChartBO(String chartClientId) {
		return get(chartClientId);
	}

	public void setProvider(String chartClientId, AbstractChartDataProvider provider) {
		get(chartClientId).provider = provider;
	}

	public AbstractChartDataProvider getProvider(String chartClientId) {
		return get(chartClientId).provider;
	}

	public String saveChart(String chartClientId) {
		Chart chart = get(chartClientId).chart;
		if (getChart(chart.getId()) == null)
			saveChart(chart);
		else
			updateChart(chart);
		return chart.getId();
	}

	public String saveAsChart(String chartClientId) {
		Chart from = get(chartClientId).chart, chart = new Chart();
		chart.setId(UUID.randomUUID().toString().replace("-", ""));
		chart.setType(from.getType());
		chart.setContent(from.getContent());
		chart.setExternaContent(from.getExternaContent());
		saveChart(chart);
		return chart.getId();
	}

	public void deleteChart(String chartId) {
		update("delete from t_chart where c_id = ?", chartId);
	}

	public Chart getChart(String chartId) {
		try (Connection c = ds.getConnection();
				PreparedStatement ps = c.prepareStatement("select c_id, c_type, c_content, c_externa_content from t_chart where c_id = ?")) {
			ps.setString(1, chartId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				Chart chart = new Chart();
				chart.setId(rs.getString(1));
				chart.setType(rs.getString(2));
				chart.setContent(rs.getString(3) == null ? "" : rs.getString(3));
				chart.setExternaContent(rs.getString(4) == null ? "" : rs.getString(4));
				return chart;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read chart " + chartId, e);
		}
	}

	public void saveChart(Chart chart) {
		update("insert into t_chart (c_type, c_content, c_externa_content, c_id) values (?, ?, ?, ?)", chart.getType(), chart.getContent(),
				chart.getExternaContent(), chart.getId());
	}

	public void updateChart(Chart chart) {
		update("update t_chart set c_type = ?, c_content = ?, c_externa_content = ? where c_id = ?", chart.getType(), chart.getContent(),
				chart.getExternaContent(), chart.getId());
	}

	private void update(String sql, String... params) {
		try (Connection c = ds.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setString(i + 1, params[i]);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot write chart", e);
		}
	}

	public void changeToMap(String chartClientId, String code) {
		get(chartClientId).mapCodes.push(code);
	}

	public void changeToParentMap(String chartClientId) {
		Deque<String> codes = get(chartClientId).mapCodes;
		if (!codes.isEmpty())
			codes.pop();
	}

	public String getCurrentMapCode(String chartClientId) {
		return get(chartClientId).mapCodes.peek();
	}

	public FlashInfo getFlashInfo(String chartClientId) {
		Define d = get(chartClientId).define;
		return new FlashInfo(MOVIE, d.width, d.height);
	}

	/**
	 * {@code <chart><categories><category label/>...</categories><dataset seriesName [renderAs] [parentYAxis]><set value
	 * displayValue/>...</dataset>...</chart>}: the first cell of each data row is its category, each further field a series.
	 */
	public String getFalshXml(String chartClientId) {
		OpenChart oc = get(chartClientId);
		StringBuilder b = new StringBuilder("<chart>");
		BaseChartData data = oc.provider == null ? null : oc.provider.getDataSet();
		if (data != null && data.getFields() != null && data.getData() != null) {
			List<ChartDataField> fields = data.getFields();
			b.append("<categories>");
			for (List<ChartCellData> row : data.getData())
				b.append("<category label=\"").append(xml(row.isEmpty() || row.get(0) == null ? null : row.get(0).getDisplayValue())).append("\"/>");
			b.append("</categories>");
			for (int j = 1; j < fields.size(); j++) {
				b.append("<dataset seriesName=\"").append(xml(fields.get(j).getAlias())).append('"');
				ChartField f = oc.define instanceof BaseDefine ? ((BaseDefine) oc.define).field(fields.get(j).getId()) : null;
				if (f != null && f.getRenderAs() != null)
					b.append(" renderAs=\"").append(f.getRenderAs()).append('"');
				if (f != null && f.getType() != null)
					b.append(" parentYAxis=\"").append(f.getType() == AxisType.syAxis ? "S" : "P").append('"');
				b.append('>');
				for (List<ChartCellData> row : data.getData()) {
					ChartCellData cell = j < row.size() ? row.get(j) : null;
					b.append("<set value=\"").append(xml(cell == null ? null : cell.getValue())).append("\" displayValue=\"")
							.append(xml(cell == null ? null : cell.getDisplayValue())).append("\"/>");
				}
				b.append("</dataset>");
			}
		}
		return b.append("</chart>").toString();
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** Draws nothing, so gives no image. */
	public boolean saveAsImage(OutputStream out, String chartClientId) {
		get(chartClientId);
		return false;
	}

	private static class OpenChart implements IChartBO {
		final Chart chart;

		final Define define;

		final Deque<String> mapCodes = new ArrayDeque<String>();

		AbstractChartDataProvider provider;

		OpenChart(Chart chart) {
			this.chart = chart;
			Element root = null;
			String content = chart.getContent();
			if (content != null && !content.trim().isEmpty()) {
				try {
					root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
				} catch (Exception e) {
					throw new IllegalArgumentException("Bad definition of chart " + chart.getId(), e);
				}
			}
			define = "map".equalsIgnoreCase(chart.getType()) ? new MapDefine(root) : new BaseDefine(root);
		}

		public IChartDefine getChartDefine() {
			return define;
		}
	}

	private abstract static class Define implements IChartDefine {
		final int width, height;

		final String extendInfo;

		Define(Element root) {
			width = number(root, "width", 400);
			height = number(root, "height", 300);
			Element e = root == null ? null : (Element) root.getElementsByTagName("extendInfo").item(0);
			extendInfo = e == null ? null : e.getTextContent();
		}

		static int number(Element root, String name, int dflt) {
			String v = root == null ? "" : root.getAttribute(name);
			return v.isEmpty() ? dflt : Integer.parseInt(v.trim());
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public String getExtendInfo() {
			return extendInfo;
		}
	}

	private static class BaseDefine extends Define implements IBaseChartDefine {
		List<ChartField> fields;

		BaseDefine(Element root) {
			super(root);
		}

		public List<ChartField> getChartFields() {
			return fields;
		}

		public void setChartFields(List<ChartField> fields) {
			this.fields = fields;
		}

		ChartField field(String id) {
			if (fields != null)
				for (ChartField f : fields)
					if (f.getId() != null && f.getId().equals(id))
						return f;
			return null;
		}
	}

	private static class MapDefine extends Define implements IMapDefine {
		final MapField codeField;

		MapDefine(Element root) {
			super(root);
			codeField = new MapField(root == null ? null : root.getAttribute("codeField"));
		}

		public MapField getCodeField() {
			return codeField;
		}
	}
}
