package fi.fenravo.kit.sanomakit_advertisement;

/**
 * Age groups of RATAS key kva001, whose value is the group as text, e.g. "25-34". The same text
 * is handed to the ad SDK as the user's age.
 */
public enum RatasAge {
    AGE_18_24("18-24"),
    AGE_25_34("25-34"),
    AGE_35_44("35-44"),
    AGE_45_54("45-54"),
    AGE_55_64("55-64"),
    AGE_65_PLUS("65+");

    private final String age;

    RatasAge(String age) {
        this.age = age;
    }

    /**
     * @return the group of the RATAS value, or null when the value is no known group
     */
    public static RatasAge fromRatasValue(String ratasValue) {
        for (RatasAge ratasAge : values()) {
            if (ratasAge.age.equals(ratasValue)) {
                return ratasAge;
            }
        }
        return null;
    }

    /**
     * @return the age group for the ad SDK, e.g. "25-34"
     */
    public String getAge() {
        return age;
    }
}
