package fi.fenravo.kit.sanomakit_advertisement;

import com.appnexus.opensdk.AdView;

/**
 * Genders of RATAS key kva002: "m" for male and "f" for female.
 */
public enum RatasGender {
    MALE("m", AdView.GENDER.MALE),
    FEMALE("f", AdView.GENDER.FEMALE);

    private final String ratasValue;
    private final AdView.GENDER gender;

    RatasGender(String ratasValue, AdView.GENDER gender) {
        this.ratasValue = ratasValue;
        this.gender = gender;
    }

    /**
     * @return the gender of the RATAS value, or null when the value is no known gender
     */
    public static RatasGender fromRatasValue(String ratasValue) {
        for (RatasGender ratasGender : values()) {
            if (ratasGender.ratasValue.equals(ratasValue)) {
                return ratasGender;
            }
        }
        return null;
    }

    /**
     * @return the gender for the ad SDK
     */
    public AdView.GENDER getGender() {
        return gender;
    }
}
