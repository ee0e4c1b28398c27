package bof.olap;

/**
 * Settings of the OLAP module, read at activation from the &lt;olapquery&gt; element of the
 * framework configuration.
 */
public class OlapConfiguration {
	private static final OlapConfiguration instance = new OlapConfiguration();

	/** Whether the SOAPAction header value is sent in double quotes, as SOAP 1.1 writes it. */
	private boolean quoteSoapAction = true;

	public static OlapConfiguration getInstance() {
		return instance;
	}

	public boolean isQuoteSoapAction() {
		return quoteSoapAction;
	}

	public void setQuoteSoapAction(boolean quoteSoapAction) {
		this.quoteSoapAction = quoteSoapAction;
	}
}
