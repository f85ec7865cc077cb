/*
 * One feedback entry with its rating, text, reply and author.
 */
package fi.fenravo.huutonet.model;

public class Feedback extends JsonModel {

    public String id;
    public int role;
    public String user;
    public String created;
    public int rating;
    public String feedback;
    public String response;
    public String author;
}
