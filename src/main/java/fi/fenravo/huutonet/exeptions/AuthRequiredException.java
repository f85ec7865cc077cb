/*
 * Unchecked exception for calls that need a signed-in user; the no-argument form uses a fixed
 * default message.
 */
package fi.fenravo.huutonet.exeptions;

public class AuthRequiredException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public int errorCode;
	
	public AuthRequiredException() {
		super("Authentication required");
	}
	
	public AuthRequiredException(String detailMessage) {
		super(detailMessage);
	}

}
