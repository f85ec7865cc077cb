/*
 * Unchecked exception for failed authentication, also the parent of InvalidTokenException, so
 * catching it catches both.
 */
package fi.fenravo.huutonet.exeptions;

public class AuthenticationException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public int errorCode;
	
	public AuthenticationException() {
		super("Authentication failed");
	}
	
	public AuthenticationException(String detailMessage) {
		super(detailMessage);
	}

}
