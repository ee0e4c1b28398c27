/*
 * Carries what is needed to reach an OLAP server over XMLA: the server URL, a login account, the
 * XMLA data source name and the catalog. It is passed as one object to the connection-based
 * methods of IOlapMetadataService.
 */
package bof.olap.meta;

/**
 * Address, account, XMLA data source and catalog of a connection to an OLAP server.
 */
public class ConnectionInfo {
	private String url;
	private String userName;
	private String password;
	private String xmlDataSource;
	private String catalog;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * The data source name as the XMLA server lists it, not the id of a stored OlapDataSource.
	 */
	public String getXmlDataSource() {
		return xmlDataSource;
	}

	public void setXmlDataSource(String xmlDataSource) {
		this.xmlDataSource = xmlDataSource;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
}
