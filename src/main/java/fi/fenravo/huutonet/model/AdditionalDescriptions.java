/*
 * Titled list of additional description entries with an update time.
 */
package fi.fenravo.huutonet.model;

import java.util.List;

public class AdditionalDescriptions extends JsonModel {
	
	public String title;
	public String updated;
	public List<AdditionalDescription> descriptions;

}
