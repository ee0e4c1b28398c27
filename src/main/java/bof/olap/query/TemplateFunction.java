/*
 * Resolves a template formula to text by matching the start of its trimmed, lowercased form
 * against fixed keywords. These cover the current user's id, alias, name, groups and departments,
 * the report name, a user property, the current time and a report parameter's display value. User
 * data comes from OlapMetadataService. Report data comes from the OlapQueryBO passed to
 * setCurrentReport, which has to be set before report keywords are used. A formula matching no
 * keyword comes back unchanged.
 */
package bof.olap.query;

import bof.olap.OlapMetadataService;
import bof.user.IDepartment;
import bof.user.IUser;
import bof.util.StringUtil;

import com.galtanor.expression.function.GetUserProperty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TemplateFunction {
	
	OlapQueryBO olapQueryBO;
	public void setCurrentReport(OlapQueryBO olapQueryBO)
    {
		this.olapQueryBO=olapQueryBO; 
    }
	public String execute(String formula) {
		IUser currentUser = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
		 
		String oldFormula = formula;
		// Keywords match case-insensitively by prefix; oldFormula keeps the original case for
		// argument names, their positions and the fallback return.
		formula = formula.trim().toLowerCase();
		// Prefix match: any text after the keyword is ignored for these keywords, which take no
		// argument.
		if (formula.startsWith("currentuserid")){			
			return currentUser.getId();
		} else if (formula.startsWith("currentuseralias")) {
			return currentUser.getAlias();
		}
		else if (formula.startsWith("currentusername")) {
			return currentUser.getName();
		}else if (formula.startsWith("currentreportname")) {
			// The name falls back from alias to name, then to a default label when the query is
			// absent or both are empty.
			if(olapQueryBO.getOlapQuery()==null)
				return "新报表"; 
			String reportName= olapQueryBO.getOlapQuery().getAlias();
			if(!StringUtil.isNullOrEmpty(reportName))
				return reportName;
			
			reportName = olapQueryBO.getOlapQuery().getName();
			if(!StringUtil.isNullOrEmpty(reportName))
				return reportName;
			
			return "新报表";
		} else if (formula.startsWith("currentusergroupname") ) {
			List<? extends IDepartment> groups=
				OlapMetadataService.getInstance().getUserManagerModule().getAllDepartmentsOfUser(currentUser.getId());
			// Takes the first department from getAllDepartmentsOfUser; null when the user has
			// none.
			if(groups!=null && groups.size()>=1)
				return groups.get(0).getName();
			else
				return null;
		}
		else if (formula.startsWith("getuserproperty") )
		{
			int start=oldFormula.indexOf("(");
			int end=oldFormula.indexOf(")");
			// Drops one character on each side of the argument, the quotes:
			// getUserProperty("dept") gives dept. Without them, or without ")", there is no value.
			if(start>end-3)
				return null;
			String propName=oldFormula.substring(start+2,end-1);
			// The lookup is delegated to GetUserProperty; any exception it throws yields null
			// instead.
			GetUserProperty fn=new GetUserProperty();
			fn.setPropName(propName);
			try {
				fn.execute();
				return fn.getResult().getSqlStr();
			} catch (Exception e) {
				return null;
			}
		} 
		
		else if (formula.startsWith("currentuserdepartments") ) {
			List<? extends IDepartment> departmentList =
			OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfUser(currentUser.getId());
			// Builds a comma-separated id list, e.g. departments d1 and d2 give d1,d2; empty when
			// the user has none.
			String ids="";
			for(int i = 0; i < departmentList.size(); i++) {
				ids=ids=="" ? departmentList.get(i).getId() : ids + ","  + departmentList.get(i).getId();
			}
			return ids;
		} 	
		else if (formula.startsWith("currentuserdefaultdepartmentid")) {
			// All three default-department keywords query the DEPARTMENT type and return null when
			// no default is set.
			IDepartment department = OlapMetadataService.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId(),"DEPARTMENT");
			if (department != null) {
				return department.getId();
			} else
			return null;
		}
		else if (formula.startsWith("currentuserdefaultdepartmentname")) {
			IDepartment department = OlapMetadataService.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId(),"DEPARTMENT");
			if (department != null) {
				return department.getName();
			} else
			return null;
		}
		else if (formula.startsWith("currentuserdefaultdepartmentalias")) {
			IDepartment department = OlapMetadataService.getInstance().getUserManagerModule().getDefaultDepartment(currentUser.getId(),"DEPARTMENT");
			if (department != null) {
				return department.getAlias();
			} else
			return null;
		} else if (formula.startsWith("currenttime")) {
			// Month and day carry no leading zeros, and the pattern's trailing space is part of
			// the result.
			return new SimpleDateFormat("yyyy-M-d HH:mm:ss ").format(Calendar.getInstance().getTime());
		}else if (formula.startsWith("getparamvalue")) {
			
			int start=oldFormula.indexOf("(");
			int end=oldFormula.indexOf(")");
			
			if(start>end-3)
			{
				//不合法的输入（没有双引号)
				return "";
			}
			
			// Same quote stripping as getuserproperty: getParamValue("region") gives region.
			String paramName=oldFormula.substring(start+2,end-1);
			
			// A dot marks the argument as a parameter id; otherwise it is looked up as a parameter
			// name.
			if(paramName.indexOf(".")>=0)
				return olapQueryBO.getParameterDisplayValueById(paramName);
			else
				return olapQueryBO.getParameterDisplayValueByName(paramName);
		}
		
		// Returns the formula untrimmed and in its original case.
		return oldFormula;
	}
	
	
}
