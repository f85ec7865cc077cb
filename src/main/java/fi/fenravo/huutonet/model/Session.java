/*
 * A plain holder for the user link, username, password, token and token expiry.
 */
package fi.fenravo.huutonet.model;

public class Session {

	public String userUrl;
	public String username;
	public String password;
	public String token;
	public String tokenExpires;

}
