// Replaces JPivot: the connection pool type that XMLA_SOAP takes (the module sets bof.olap.DefaultXMLA_ConnectionPool).
package com.tonbeller.jpivot.xmla;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP connections of the XMLA client, kept per data-source id (XMLA_SOAP.setDsId / XMLA_Model.setDsId).
 * XMLA_SOAP calls getConnection before each SOAP request and releaseConnection after its answer was read.
 */
public interface XMLA_ConnectionPool {

	/** An open connection to url for the data source dsId (dsId may be null); may wait or fail when the data source's limit is reached. */
	HttpURLConnection getConnection(String dsId, URL url) throws IOException;

	/** Gives back a connection obtained by getConnection; ok is false when the request failed. */
	void releaseConnection(String dsId, HttpURLConnection connection, boolean ok);

	/** Closes every connection of the data source and forgets it (called after its settings changed). */
	void closeConnectionPool(String dsId);
}
