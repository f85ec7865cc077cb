/*
 * Turns server error objects and low-level exceptions into exceptions whose messages come from the
 * app's string resources. handleError throws for any non-empty error message, picking the type by
 * exact case-insensitive text or by a present error field. getUserfriendlyError returns a
 * replacement exception without throwing it.
 */
package fi.fenravo.huutonet.exeptions;

import android.content.Context;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ErrorMapper {

	public static void handleError(fi.fenravo.huutonet.model.Error error, Context context){
		
		// A null error, or a null or empty message, is the only case that returns normally; every
		// other path ends in a throw.
		String errorMessage = (error != null) ? error.getErrorMessage() : null;
		
		if(Strings.isNullOrEmpty(errorMessage)){
			return;
		}
		
		// Matching compares the whole message ignoring case, so any extra or differing text falls
		// through to the field check.
		if(errorMessage.equalsIgnoreCase("Invalid user or password.")){
			throw new AuthenticationException(context.getString(R.string.error_auth_failed));
		}
		
		if(errorMessage.equalsIgnoreCase("Invalid token.")){
			throw new InvalidTokenException(context.getString(R.string.error_session_expired));
		}
		
		if(errorMessage.equalsIgnoreCase("User is not identified.")){
			throw new AuthRequiredException(context.getString(R.string.error_auth_required));
		}
		
		if(errorMessage.equalsIgnoreCase("Bid is too low.")){
			throw new BidTooLowException(context.getString(R.string.error_bid_too_low));
		}
		
		// A field error keeps the server's own message, not a localized one.
		if(error.getErrorField() != null){
			throw new FieldValidationException(error.getErrorField(), error.getErrorMessage());
		}
		
		throw new RuntimeException(context.getString(R.string.error_general));
	}
	
	
	public static Exception getUserfriendlyError(Exception e, Context context){
		// Timeouts and unknown hosts keep their exception type, so callers can still test it, but
		// they get a localized message.
		if(e instanceof SocketTimeoutException){
			return new SocketTimeoutException(context.getString(R.string.error_socket_timeout));
		}
		else if(e instanceof UnknownHostException){
			return new UnknownHostException(context.getString(R.string.error_unknown_host));
		}
		else if(e instanceof HttpErrorException){
			HttpErrorException httpError = (HttpErrorException)e;
			// A 500 gets the general text; any other code shows the raw status line when one is set.
			if(httpError.errorCode == 500){
				return new RuntimeException(context.getString(R.string.error_general));
			}
			else{
				return new RuntimeException(httpError.statusLine != null ? httpError.statusLine : context.getString(R.string.error_general));
			}
		}
		else{
			return new RuntimeException(context.getString(R.string.error_general));
		}
	}
}
