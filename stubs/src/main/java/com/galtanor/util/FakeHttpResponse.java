// Stand-in for the host's (BI server's) in-memory response: what an included JSP writes goes to the given writer.
package com.galtanor.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class FakeHttpResponse implements HttpServletResponse {

	private final PrintWriter writer;

	private String contentType;

	private String encoding = "UTF-8";

	private Locale locale = Locale.getDefault();

	private int status = SC_OK;

	public FakeHttpResponse(PrintWriter writer) {
		this.writer = writer;
	}

	/** A JSP writer onto the same writer, unbuffered. */
	public JspWriter getJspWriter() {
		return new JspWriter(0, true) {
			public void write(char[] buf, int off, int len) {
				writer.write(buf, off, len);
			}

			public void newLine() {
				writer.println();
			}

			public void print(boolean b) {
				writer.print(b);
			}

			public void print(char c) {
				writer.print(c);
			}

			public void print(int i) {
				writer.print(i);
			}

			public void print(long l) {
				writer.print(l);
			}

			public void print(float f) {
				writer.print(f);
			}

			public void print(double d) {
				writer.print(d);
			}

			public void print(char[] s) {
				writer.print(s);
			}

			public void print(String s) {
				writer.print(s);
			}

			public void print(Object o) {
				writer.print(o);
			}

			public void println() {
				writer.println();
			}

			public void println(boolean b) {
				writer.println(b);
			}

			public void println(char c) {
				writer.println(c);
			}

			public void println(int i) {
				writer.println(i);
			}

			public void println(long l) {
				writer.println(l);
			}

			public void println(float f) {
				writer.println(f);
			}

			public void println(double d) {
				writer.println(d);
			}

			public void println(char[] s) {
				writer.println(s);
			}

			public void println(String s) {
				writer.println(s);
			}

			public void println(Object o) {
				writer.println(o);
			}

			public void clear() throws IOException {
				throw new IOException("unbuffered");
			}

			public void clearBuffer() {
			}

			public void flush() {
				writer.flush();
			}

			// Only flushes, and the shared writer stays open; JspWriter.close is meant to close
			// the stream after flushing it.
			public void close() {
				writer.flush();
			}

			public int getRemaining() {
				return 0;
			}
		};
	}

	public PrintWriter getWriter() {
		return writer;
	}

	public ServletOutputStream getOutputStream() {
		return new ServletOutputStream() {
			public void write(int b) {
				writer.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
	}

	public String getCharacterEncoding() {
		return encoding;
	}

	public void setCharacterEncoding(String charset) {
		encoding = charset;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * A charset in the type does not change getCharacterEncoding here, as it would under the
	 * servlet contract.
	 */
	public void setContentType(String type) {
		contentType = type;
	}

	public void setContentLength(int len) {
	}

	public void setContentLengthLong(long len) {
	}

	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return 0;
	}

	public void flushBuffer() {
		writer.flush();
	}

	public void resetBuffer() {
	}

	/**
	 * Always false, even after flushBuffer or sendError, either of which commits the response in a
	 * servlet container.
	 */
	public boolean isCommitted() {
		return false;
	}

	/**
	 * Keeps the status, which a servlet container's reset clears.
	 */
	public void reset() {
	}

	public void setLocale(Locale loc) {
		locale = loc;
	}

	public Locale getLocale() {
		return locale;
	}

	public void addCookie(Cookie cookie) {
	}

	public boolean containsHeader(String name) {
		return false;
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String msg) {
		status = sc;
	}

	public void sendError(int sc) {
		status = sc;
	}

	public void sendRedirect(String location) {
	}

	public void setDateHeader(String name, long date) {
	}

	public void addDateHeader(String name, long date) {
	}

	public void setHeader(String name, String value) {
	}

	public void addHeader(String name, String value) {
	}

	public void setIntHeader(String name, int value) {
	}

	public void addIntHeader(String name, int value) {
	}

	public void setStatus(int sc) {
		status = sc;
	}

	public void setStatus(int sc, String sm) {
		status = sc;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Set or added headers are dropped, so this is always null, unlike the servlet contract.
	 */
	public String getHeader(String name) {
		return null;
	}

	public Collection<String> getHeaders(String name) {
		return Collections.emptyList();
	}

	public Collection<String> getHeaderNames() {
		return Collections.emptyList();
	}
}
