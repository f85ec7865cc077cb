/*
 * Single description entry with its creation time and text.
 */
package fi.fenravo.huutonet.model;

public class AdditionalDescription extends JsonModel {
	
	public String created;
	public String content;

}
