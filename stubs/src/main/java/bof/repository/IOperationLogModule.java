// Stand-in for the host's (BI server's) operation log (audit trail of user operations).
package bof.repository;

public interface IOperationLogModule {

	void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId);
}
