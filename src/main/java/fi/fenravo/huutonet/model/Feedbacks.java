/*
 * One page of feedback entries, with next and previous page links and summary counts.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class Feedbacks extends JsonModel {

    public class Links {
        public String next;
        public String previous;
    }

    public class Summary {
        public int feedbackCount; // amount of the feedbacks the user has in total
        public int positiveCount;
        public int neutralCount;
        public int negativeCount;
        public int balance;
    }

    public String title;
    public String updated;
    public List<Feedback> feedbacks;

    public Links links;
    public Summary summary;

}
