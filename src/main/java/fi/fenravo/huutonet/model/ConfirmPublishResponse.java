/*
 * Response type that adds no fields of its own.
 */
package fi.fenravo.huutonet.model;

public class ConfirmPublishResponse extends JsonModel {
}
