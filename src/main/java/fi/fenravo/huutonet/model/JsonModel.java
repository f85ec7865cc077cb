/*
 * Base for the JSON reply models. It holds the list of errors a reply may carry, reads the first
 * of them, and lets callers append an error built from a single message. Gson prints the whole
 * object back as JSON.
 */
package fi.fenravo.huutonet.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class JsonModel {

    public List<Error> errors;

    /**
     * True for any non-null list, even an empty one, whereas getError and getErrorMessage need at
     * least one entry.
     */
    public boolean hasError() {
        return errors != null;
    }

    public Error getError() {
        return errors != null && errors.size() > 0 ? errors.get(0) : null;
    }

    public String getErrorMessage() {
        return errors != null && errors.size() > 0 ? errors.get(0).getErrorMessage() : "";
    }
    
    /**
     * Creates the list on first use, so a model that arrived without errors can still record one.
     */
    public void addError(String message) {
        if(errors == null) {
            errors = new ArrayList<Error>();
        }
        Error error = new Error();
        error.messages = new ArrayList<String>();
        error.messages.add(message);
        errors.add(error);
    }

    @Override
    public String toString() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }
}
