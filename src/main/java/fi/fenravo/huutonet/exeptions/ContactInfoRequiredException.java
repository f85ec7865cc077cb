/*
 * Unchecked exception for missing contact info; it keeps a fixed default message unless another is
 * given.
 */
package fi.fenravo.huutonet.exeptions;

public class ContactInfoRequiredException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public int errorCode;
	
	public ContactInfoRequiredException() {
		super("Contact info missing.");
	}
	
	public ContactInfoRequiredException(String detailMessage) {
		super(detailMessage);
	}
}
