/*
 * One offer on an item, with its offerer, status, creation time, message, answer and amount. Its
 * own id and the offerer's user id are the integers URLUtils reads from the end of the self and
 * user link paths.
 */
package fi.fenravo.huutonet.model;

import fi.fenravo.huutonet.utils.URLUtils;

public class Offer extends JsonModel {

    public class Links {
        public String self;
        public String user;
    }

    public class Message {
        public String content;
        public String modified;
    }

    public class Answer {
        public String content;
        public String author;
        public String modified;
    }

    public Links links;
    public String offerer;
    public String status;
    public String created;
    public Message message;
    public Answer answer;
    public float amount;

    /**
     * Reads links without a null check, so links must be set before either id getter is called.
     */
    public int getId() {
        return URLUtils.getIntegerAtEndOfPath(links.self);
    }

    public int getOffererUserId() {
        return URLUtils.getIntegerAtEndOfPath(links.user);
    }
}
