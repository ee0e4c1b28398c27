// Stand-in for the host's (BI server's) user.
package bof.user;

public interface IUser {

	String getId();

	String getName();

	String getAlias();
}
