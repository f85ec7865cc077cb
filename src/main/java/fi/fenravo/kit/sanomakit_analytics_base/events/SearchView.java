package fi.fenravo.kit.sanomakit_analytics_base.events;

/**
 * A search made by the user.
 */
public class SearchView extends Event {

    private final String terms;
    private final String category;

    /**
     * @param terms    the search words; may be null
     * @param category the category searched in; null when searching everywhere
     */
    public SearchView(String terms, String category) {
        this.terms = terms;
        this.category = category;
    }

    public String getTerms() {
        return terms;
    }

    public String getCategory() {
        return category;
    }
}
