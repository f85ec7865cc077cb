package fi.fenravo.kit.sanomakit_analytics_base.events;

import java.util.List;

/**
 * Keywords found in a content by Leiki's semantic analysis, one list per keyword class. Krux
 * receives each list comma-joined.
 */
public class LeikiInformation {

    private final List<String> leikiLocation;
    private final List<String> leikiCompany;
    private final List<String> leikiIndustry;
    private final List<String> leikiContent;
    private final List<String> leikiIAB;
    private final List<String> leikiSmartSegments;

    /**
     * Any list may be null or empty when the content has no keywords of that class.
     */
    public LeikiInformation(List<String> leikiLocation, List<String> leikiCompany,
                            List<String> leikiIndustry, List<String> leikiContent,
                            List<String> leikiIAB, List<String> leikiSmartSegments) {
        this.leikiLocation = leikiLocation;
        this.leikiCompany = leikiCompany;
        this.leikiIndustry = leikiIndustry;
        this.leikiContent = leikiContent;
        this.leikiIAB = leikiIAB;
        this.leikiSmartSegments = leikiSmartSegments;
    }

    public List<String> getLeikiLocation() {
        return leikiLocation;
    }

    public List<String> getLeikiCompany() {
        return leikiCompany;
    }

    public List<String> getLeikiIndustry() {
        return leikiIndustry;
    }

    public List<String> getLeikiContent() {
        return leikiContent;
    }

    public List<String> getLeikiIAB() {
        return leikiIAB;
    }

    public List<String> getLeikiSmartSegments() {
        return leikiSmartSegments;
    }
}
