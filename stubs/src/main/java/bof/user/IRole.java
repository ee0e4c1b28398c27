// Stand-in for the host's (BI server's) role; the role ADMINS may do everything.
package bof.user;

public interface IRole {

	String getId();
}
