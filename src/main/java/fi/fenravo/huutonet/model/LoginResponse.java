/*
 * Models a login reply: the token, the user and a link to the user. It counts as authenticated
 * only when a token exists and SessionManager accepts that token's id and expiry.
 */
package fi.fenravo.huutonet.model;

import fi.fenravo.huutonet.network.SessionManager;

/**
 * Response from login
 */
public class LoginResponse extends JsonModel {

    public class Authentication {
        public class Token {
            public String id;
            public String startTime;
            public String expires;
        }

        public Token token;
    }

    public class Links {
        public String user;
    }

    public Authentication authentication;
    public User user;
    public Links links;

    /**
     * The null checks come first so that SessionManager is only asked about a token that exists.
     */
    public boolean isUserAuthenticated() {
        return authentication != null &&
                authentication.token != null &&
                SessionManager.isTokenValid(authentication.token.id, authentication.token.expires);
    }

    public String getUserUrl() {
        return links != null && links.user != null ? links.user : null;
    }

}
