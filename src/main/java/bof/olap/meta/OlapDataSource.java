/*
 * Describes one XMLA data source: where it lives, which catalog and account to use, how many
 * connections it may hold and the cubes read from it. toConnectionInfo passes the address, account
 * and catalog on to a fresh ConnectionInfo.
 */
package bof.olap.meta;

import bof.olap.util.OlapDataSourceType;

import java.util.ArrayList;
import java.util.List;

/**
 * An XMLA data source (t_ap_datasource) with the cubes taken from it.
 */
public class OlapDataSource extends OlapResource {
	private String url;
	private String xmlDataSource;
	private String catalog;
	private String userName;
	private String password;
	private OlapDataSourceType type;
	/** Most XMLA connections open at a time to this data source (DefaultXMLA_ConnectionPool). */
	private int maxConnection = 100;
	/**
	 * Starts empty rather than null. getCubes returns this same list, so callers add to it in
	 * place, and setCubes replaces it outright.
	 */
	private List<Cube> cubes = new ArrayList<Cube>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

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

	public OlapDataSourceType getType() {
		return type;
	}

	public void setType(OlapDataSourceType type) {
		this.type = type;
	}

	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		this.maxConnection = maxConnection;
	}

	public List<Cube> getCubes() {
		return cubes;
	}

	public void setCubes(List<Cube> cubes) {
		this.cubes = cubes;
	}

	/** A new ConnectionInfo with this data source's address, account and catalog. */
	public ConnectionInfo toConnectionInfo() {
		// Only these five fields are passed on; type, maxConnection and cubes are not copied, and
		// a null field stays null in the result.
		ConnectionInfo info = new ConnectionInfo();
		info.setUrl(url);
		info.setUserName(userName);
		info.setPassword(password);
		info.setXmlDataSource(xmlDataSource);
		info.setCatalog(catalog);
		return info;
	}
}
