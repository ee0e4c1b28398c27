// Stand-in for the host's expression engine (BI server): the value of a parameter as queries see it.
package com.galtanor.expression;

public abstract class ParamValue {
}
