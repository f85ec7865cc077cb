/*
 * A checked exception that carries only a message string and no cause.
 */
package fi.fenravo.kit.sanomakit_analytics_sac.exception;

public class RecommendationEventException extends Exception {
    public RecommendationEventException(String message) {
        super(message);
    }
}
