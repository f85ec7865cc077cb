package fi.fenravo.kit.sanomakit_base.ratas;

import java.util.Map;

/**
 * RATAS response read by Gson: {"adkv": {"key": "value", ...}}.
 */
public class RatasResponse {

    private Map<String, String> adkv;

    /**
     * @return the ad key-values, or null when the response had no "adkv" object
     */
    public Map<String, String> getAdkv() {
        return adkv;
    }
}
