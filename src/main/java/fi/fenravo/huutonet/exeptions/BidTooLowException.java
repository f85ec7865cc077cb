/*
 * Unchecked exception for a rejected bid, carrying either a fixed default message or the given
 * text.
 */
package fi.fenravo.huutonet.exeptions;

public class BidTooLowException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public int errorCode;
	
	public BidTooLowException() {
		super("Bit is too low.");
	}
	
	public BidTooLowException(String detailMessage) {
		super(detailMessage);
	}
}
