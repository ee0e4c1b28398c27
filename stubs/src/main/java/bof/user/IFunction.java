// Stand-in for the host's (BI server's) function right (a row of t_funclist granted to a role in t_role_func).
package bof.user;

public interface IFunction {

	String getId();
}
