/*
 * Session-expired variant of AuthenticationException, so handlers catching AuthenticationException
 * also receive it.
 */
package fi.fenravo.huutonet.exeptions;

public class InvalidTokenException extends AuthenticationException {

	private static final long serialVersionUID = 1L;
	
	public int errorCode;
	
	public InvalidTokenException() {
		super("Session expired");
	}
	
	public InvalidTokenException(String detailMessage) {
		super(detailMessage);
	}

}
