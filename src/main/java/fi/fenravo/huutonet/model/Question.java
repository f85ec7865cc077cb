/*
 * One question about an item, with its author, content, seller, modified time and answer. Its id
 * is the integer URLUtils reads from the end of the self link path.
 */
package fi.fenravo.huutonet.model;

import fi.fenravo.huutonet.utils.URLUtils;

public class Question extends JsonModel {
    public class Links {
        public String self;
        public String offer;
        public String item;
    }

    public class Answer {
        public String content;
        public String author;
        public String modified;
    }

    public Links links;
    public String seller;
    public String modified;
    public String author;
    public String content;
    public Answer answer;

    /**
     * links must be non-null here, because it is read without a check.
     */
    public int getId() {
        return URLUtils.getIntegerAtEndOfPath(links.self);
    }
}
