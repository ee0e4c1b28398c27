/*
 * Bridges OLAP query parameters and the decision panel's page parameters. Lookup methods load
 * OlapParameter records, either by id through the DAO or per report through OlapQueryService, and
 * copy them into new OutputPageParameter objects. Value methods copy an OutputPageParameter back
 * into an OutputOlapParameter and pass it to a freshly initialized OlapParamValueProvider. The two
 * copyProperty overloads move the same fields in opposite directions. The page side always gets
 * type STRING and keeps the OLAP type in olapType, which the reverse copy restores.
 */
package bof.olap.query;

import bof.BOFException;
import bof.decisionpanel.moduleref.IDPModule;
import bof.decisionpanel.parameter.OutputPageParameter;
import bof.olap.OlapQueryService;
import bof.olap.meta.Cube;
import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapParameter;
import bof.olap.meta.OutputOlapParameter;
import bof.param.IParameter;
import bof.param.IParameterPanel;
import bof.util.ValueType;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 报表页参数提供实现类
 * 
 *
 */
public class OLAPModuleProvider implements IDPModule {
	private static final Logger log = Logger.getLogger(OLAPModuleProvider.class);

	/**
	 * 返回参数类型对象 OLAP查询参数配置得到 查询报表时，得到报表关联参数
	 * 
	 * @param paramId
	 * @return
	 */
	public OutputPageParameter getPageParamObject(String paramId) {
 		OutputPageParameter outp = new OutputPageParameter(null);
		// The DAO record is copied into a new page parameter rather than returned.
		OlapParameter olapp = OlapDAOFactory.getOlapParameterDAO().load(paramId);
		copyProperty(outp,olapp);
		return outp;
	}

	/**根据reportId获取关联参数，读取参数基本属性
	 * 
	 * @param reportId
	 * @return
	 */
	public List<IParameter> getParamsByReportId(String reportId) {
		// A NullPointerException while loading becomes null, which getPageParamObject(reportId,
		// paramId) treats as no parameters.
		try {
			return OlapQueryService.getInstance()
			.loadOlapQueryParameter(reportId);
		} catch (NullPointerException e) {
			return null;
		}
	}

	
	/**得到参数默认值 ： 外部传入参数（来源于上一级别） 参数value table的默认参数类别 参数默认值
	 * 
	 * @param paramBO
	 * @param panel
	 * @return
	 */
	public ArrayList<String> getParamDefaultValue(IParameter paramBO,IParameterPanel panel) {
		// paramBO must be an OutputPageParameter, or the cast throws. Default values are computed
		// without an opened query (null OlapQueryBO), unlike standby values.
		OutputPageParameter pageParam = (OutputPageParameter)paramBO;
 		OutputOlapParameter olapParam = new OutputOlapParameter(null);
		copyProperty(olapParam,pageParam);
		
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		return olapPro.getParamDefaultValue(olapParam);
	}
	private void copyProperty(OutputOlapParameter olapParam,OutputPageParameter pageParam){
		olapParam.setAlias(pageParam.getAlias());
		olapParam.setComponentDefine(pageParam.getComponentDefine());
		olapParam.setComponentType(pageParam.getComponentType());
		olapParam.setDefaultType(pageParam.getDefaultType());
		olapParam.setDesc(pageParam.getDesc());
		olapParam.setDefaultValue(pageParam.getDefaultValue());
		olapParam.setId(pageParam.getId());
		olapParam.setName(pageParam.getName());
		olapParam.setStandbyType(pageParam.getStandbyType());
		olapParam.setStandbyValue(pageParam.getStandbyValue());
		olapParam.setNoTitle(pageParam.isNoTitle());
		olapParam.setDisplayType(pageParam.getDisplayType());
		olapParam.setDisplayWidth(pageParam.getDisplayWidth());
		// getOlapType carries back the type that the other copyProperty moved out of type.
		olapParam.setType(pageParam.getOlapType());
		olapParam.setDisplay(pageParam.isDisplay());
		
		// A new meta Cube is built because the page side holds a different Cube class; only alias,
		// desc, id and name are carried over.
		Cube dpc = new Cube();
		dpc.setAlias(pageParam.getCube().getAlias());
		dpc.setDesc(pageParam.getCube().getDesc());
		dpc.setId(pageParam.getCube().getId());
		dpc.setName(pageParam.getCube().getName());

		olapParam.setCube(dpc);	
	}

	
	/**
	 * 得到参数备选值： 参数value table的备选参数类别 备选参数值
	 * 
	 * @param paramBO
	 * @param panel
	 * @return
	 */
	public ArrayList<ArrayList<String>> getParamStandbyValue(IParameter paramBO,
			IParameterPanel panel) {
		OutputPageParameter pageParam = (OutputPageParameter)paramBO;
		OlapQueryBO olapQuery = null;
		// When the page parameter names a report, that report is opened with the panel and its
		// query is handed to the parameter. Without a report id the parameter gets null. A
		// BOFException from open propagates unchanged.
		String reportId = pageParam.getReportId();
		if (null != reportId && !reportId.equals("")) {
			olapQuery = new OlapQueryBO();
			olapQuery.setParameterPanel(panel);
			try {
				olapQuery.open(reportId);
			} catch (BOFException e) {

			throw e;
			}
		}
		
		OutputOlapParameter olapParam = new OutputOlapParameter(olapQuery);
		copyProperty(olapParam,pageParam);
		
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		
		return olapPro.getParamStandbyValue(olapParam);
	}
	/**
	 * 得到与传入参数有关的参数ID 外部传入参数 表参数ID，用以判断哪些参数与传入参数有关
	 * 
	 * @param paramBO
	 * @param panel
	 * @return
	 */
	public List<String> getRelatedOutputParameterIdList(IParameter paramBO,IParameterPanel panel) {
		OutputPageParameter pageParam = (OutputPageParameter)paramBO;
		OlapQueryBO olapQuery = null;
		String reportId = pageParam.getReportId();
		// Same report-opening setup as getParamStandbyValue.
		if (null != reportId && !reportId.equals("")) {
			olapQuery = new OlapQueryBO();
			olapQuery.setParameterPanel(panel);
			try {
				olapQuery.open(reportId);
			} catch (BOFException e) {

			throw e;
			}
		}
		
		OutputOlapParameter olapParam = new OutputOlapParameter(olapQuery);
		copyProperty(olapParam,pageParam);
		
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		
		return olapPro.getRelatedOutputParameterIdList(olapParam);
	}

	/**
	 * Returns the first parameter of the report matching by id, or whose alias occurs anywhere in
	 * paramId, e.g. alias "region" matches "p_region" (a parameter without an alias matches by id
	 * only); null when nothing matches or a NullPointerException occurs.
	 */
	public IParameter getPageParamObject(String reportId, String paramId) {
		try {
			OutputPageParameter outp = new OutputPageParameter(null);
 			List<IParameter> paramList = this.getParamsByReportId(reportId);
			if (null == paramList) {
				return null;
			}
			for (IParameter param : paramList) {
				// Every parameter the report returns is cast to OutputOlapParameter.
				OutputOlapParameter olapp = (OutputOlapParameter)param;
					if (param.getId().equals(paramId)
						|| (olapp.getAlias() != null && paramId.lastIndexOf(olapp.getAlias()) != -1)) {
					// The match is copied into the fresh outp, so the report's own parameter
					// object is not returned.
					copyProperty(outp,olapp);
					return outp;
				}
			}

		} catch (NullPointerException e) {
			return null;
		}
		return null;
	}
	private void copyProperty(OutputPageParameter outp,OlapParameter olapp){
		outp.setAlias(olapp.getAlias());
		outp.setComponentDefine(olapp.getComponentDefine());
		outp.setComponentType(olapp.getComponentType());
		outp.setDefaultType(olapp.getDefaultType());
		outp.setDesc(olapp.getDesc());
		outp.setDefaultValue(olapp.getDefaultValue());
		outp.setId(olapp.getId());
		outp.setName(olapp.getName());
		outp.setStandbyType(olapp.getStandbyType());
		outp.setStandbyValue(olapp.getStandbyValue());
		outp.setNoTitle(olapp.isNoTitle());
		outp.setDisplayType(olapp.getDisplayType());
		outp.setDisplayWidth(olapp.getDisplayWidth());
		// The page type is fixed to STRING; the real OLAP type goes to olapType below.
		outp.setType(ValueType.STRING);
		outp.setOlapType(olapp.getType());
		outp.setDisplay(olapp.isDisplay());
		
		bof.decisionpanel.parameter.Cube dpc = new bof.decisionpanel.parameter.Cube();
		dpc.setAlias(olapp.getCube().getAlias());
		dpc.setDesc(olapp.getCube().getDesc());
		dpc.setId(olapp.getCube().getId());
		dpc.setName(olapp.getCube().getName());

		outp.setCube(dpc);		
	}

	@Override
	public ArrayList<ArrayList<String>> getOlapParamDefaultValue(
			IParameter paramBO, IParameterPanel panel) {
		// Same null-query setup as getParamDefaultValue, but returns the provider's nested-list
		// form of the defaults.
		OutputPageParameter pageParam = (OutputPageParameter)paramBO;
 		OutputOlapParameter olapParam = new OutputOlapParameter(null);
		copyProperty(olapParam,pageParam);
		
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		return olapPro.getOlapParamDefaultValue(olapParam);
	}	
	
}
