// Stand-in for the host's (BI server's) department (organisation unit).
package bof.user;

public interface IDepartment {

	String getId();

	String getOrgId();

	String getName();

	String getAlias();

	String getDesc();
}
