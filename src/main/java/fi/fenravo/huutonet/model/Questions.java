/*
 * A titled list of questions that can be returned newest first by modified time, which Joda
 * DateTime parses.
 */
package fi.fenravo.huutonet.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

public class Questions extends JsonModel {

    public String title;
    public String updated;
    public List<Question> questions;

    /**
     * A missing list gives a new empty list. Otherwise a copy is sorted, so the questions field
     * keeps its received order.
     */
    public List<Question> sortDesc() {
        if(questions == null) {
            return new ArrayList<Question>();
        }
        List<Question> questionsCopy = new ArrayList<Question>(questions);

        Collections.sort(questionsCopy, new Comparator<Question>() {
            @Override
            public int compare(Question left, Question right) {
                DateTime leftDate =  new DateTime(left.modified);
                DateTime rightDate = new DateTime(right.modified);

                // Comparing right to left reverses the natural order, so a question modified later
                // sorts ahead of an earlier one.
                return rightDate.compareTo(leftDate);
            }
        });
        return questionsCopy;
    }

}
