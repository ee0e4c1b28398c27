/*
 * Singleton that records operation log entries through the log module, tagging each with the
 * current user's name and alias and the session id. The resource-typed overload turns any resource
 * type into a fixed detail text and passes it to the two-argument overload.
 */
package bof.olap;

import bof.repository.IOperationLogModule;

import com.galtanor.util.CatalogElementType;

import org.apache.log4j.Logger;

public class OperationLog {
	private static final String VERSION = "$Revision: 1.2 $";
	private static Logger log = Logger.getLogger(OperationLog.class);
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static OperationLog operationLog = new OperationLog();
	public static OperationLog getInstance(){
		return operationLog;
	}
	private OperationLog(){};
	public void addOperationLog(CatalogElementType resType,String resId, String resAlias,
			String remark, OperationType operationType) {
		String logDetail = "";
		// The switch has only a default branch, so every resource type gets the same detail.
		switch (resType) {
		default:
			logDetail = "未认识的资源类型";
			addOperationLog(operationType, logDetail);
			break;
		}
	}
	/**
	 * User and session are read from the state module on each call, so a current user and a
	 * session must exist when this runs.
	 */
	public void addOperationLog(OperationType type,String detail) {
		IOperationLogModule  operationLogModule =OlapMetadataService
				.getInstance().getLogModule();
		String userName = OlapMetadataService.getInstance()
				.getStateModule().getCurrentUser().getName();
		String userAlias = OlapMetadataService.getInstance()
				.getStateModule().getCurrentUser().getAlias();
		String sessionId = OlapMetadataService.getInstance()
				.getStateModule().getSession().getId();
		operationLogModule.addOperationLog(userName, userAlias,
				type.getMsg(),detail, sessionId);
	}
}
