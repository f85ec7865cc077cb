/*
 * Holds the title, description, link and labels for one privacy option, built either by Gson from
 * JSON or by one of three filling constructors. The description comes in two shapes: a list of
 * strings, or a pair of strings for an on and an off state. Each filling constructor sets only one
 * shape and leaves the other null. The screens pass whole instances between activities as JSON, so
 * every field here must stay Gson-serializable.
 */
package fi.fenravo.kit.sanomakit_controlcenter.model;

import java.util.List;

public class PrivacyContent {

    private String title;
    private List<String> description;
    /**
     * This string and the next replace the list description in the on/off constructors. This class
     * holds no on/off state, so the caller picks which one to show.
     */
    private String descriptionForOnState;
    private String descriptionForOffState;
    private String url;
    private String actionLabel;
    private String disabledText;
    /**
     * Stays false unless the seven-argument constructor, the setter or the JSON sets it.
     */
    private boolean fenravoAccountRequired;

    /**
     * Gson needs this no-argument constructor. Fields absent from the JSON stay null, and
     * fenravoAccountRequired stays false.
     */
    public PrivacyContent() {
        //for gson.
    }

    /**
     * List-style description. The on/off strings stay null and fenravoAccountRequired stays false.
     */
    public PrivacyContent(String title, List<String> description, String url, String actionLabel, String disabledText) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.actionLabel = actionLabel;
        this.disabledText = disabledText;
    }

    /**
     * On/off-style description. The list stays null and fenravoAccountRequired stays false.
     */
    public PrivacyContent(String title, String descriptionForOnState, String descriptionForOffState, String url, String actionLabel, String disabledText) {
        this.title = title;
        this.descriptionForOnState = descriptionForOnState;
        this.descriptionForOffState = descriptionForOffState;
        this.url = url;
        this.actionLabel = actionLabel;
        this.disabledText = disabledText;
    }

    /**
     * Same as the six-argument on/off constructor, but also sets fenravoAccountRequired. The list
     * description stays null.
     */
    public PrivacyContent(String title, String descriptionForOnState, String descriptionForOffState, String url, String actionLabel, String disabledText, boolean fenravoAccountRequired) {
        this.title = title;
        this.descriptionForOnState = descriptionForOnState;
        this.descriptionForOffState = descriptionForOffState;
        this.url = url;
        this.actionLabel = actionLabel;
        this.disabledText = disabledText;
        this.fenravoAccountRequired = fenravoAccountRequired;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getDescription() {
        return description;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through
     * getDescription.
     */
    public void setDescription(List<String> description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescriptionForOnState() {
        return descriptionForOnState;
    }

    public void setDescriptionForOnState(String descriptionForOnState) {
        this.descriptionForOnState = descriptionForOnState;
    }

    public String getDescriptionForOffState() {
        return descriptionForOffState;
    }

    public void setDescriptionForOffState(String descriptionForOffState) {
        this.descriptionForOffState = descriptionForOffState;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    public void setActionLabel(String actionLabel) {
        this.actionLabel = actionLabel;
    }

    public String getDisabledText() {
        return disabledText;
    }

    public void setDisabledText(String disabledText) {
        this.disabledText = disabledText;
    }

    public boolean isFenravoAccountRequired() {
        return fenravoAccountRequired;
    }

    public void setFenravoAccountRequired(boolean fenravoAccountRequired) {
        this.fenravoAccountRequired = fenravoAccountRequired;
    }
}
