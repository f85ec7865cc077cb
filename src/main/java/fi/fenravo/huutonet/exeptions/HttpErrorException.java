/*
 * Checked exception for HTTP failures; only the three-argument constructor sets statusLine and
 * path, e.g. 404, "Not Found", "items" gives the message "404: Not Found, items".
 */
package fi.fenravo.huutonet.exeptions;

public class HttpErrorException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public int errorCode;
	public String statusLine;
	public String path;
	
	public HttpErrorException(String detailMessage) {
		super(detailMessage);
	}
	
	public HttpErrorException(int code, String detailMessage) {
		super(detailMessage);
		errorCode = code;
	}
	
	public HttpErrorException(int code, String statusLine, String path) {
		super(code + ": " + statusLine + ", " + path);
		errorCode = code;
		this.path = path;
		this.statusLine = statusLine;
	}

}
