/*
 * Server error for a form field, carrying its messages.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class Error {

    public List<String> messages;
    public String field;

    /**
     * Returns only the first message, or an empty string when there are none.
     */
    public String getErrorMessage(){
        if(messages == null || messages.size() <=0 ){
            return "";
        }else{
            return messages.get(0);
        }
    }

    public String getErrorField(){
        return field;
    }
}
