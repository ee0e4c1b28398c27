// Stand-in for the host's (BI server's) business exception: an error code, an optional detail, unchecked.
package bof;

public class BOFException extends RuntimeException {

	private final Object errorCode;

	private String detail;

	public BOFException(Object errorCode) {
		this(errorCode, null);
	}

	public BOFException(Object errorCode, Throwable cause) {
		super(String.valueOf(errorCode), cause);
		this.errorCode = errorCode;
	}

	public Object getErrorCode() {
		return errorCode;
	}

	public String getDetail() {
		return detail;
	}

	public BOFException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	/** The user-readable message: the error code, then the detail or the cause's message. */
	public String getMsg() {
		String more = detail != null ? detail : getCause() != null ? getCause().getMessage() : null;
		return more == null ? String.valueOf(errorCode) : errorCode + ": " + more;
	}

	@Override
	public String getMessage() {
		return getMsg();
	}
}
