/*
 * Stand-in for the kit's Glimr wrapper (fi.fenravo.kit.sanomakit_glimr), which wraps the Glimr
 * ad-targeting SDK that no registry serves. Only the member that the kit calls; no Glimr server
 * is contacted.
 */
package fi.fenravo.kit.sanomakit_glimr;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gives the Glimr targeting tags of the device's current place. The stand-in knows no places, so
 * there are no tags.
 */
public class GlimrManager {

    private GlimrManager() {
    }

    /**
     * @return the tags by key, each key with its values; empty when none are known
     */
    public static HashMap<String, ArrayList<String>> getMapOfTags() {
        return new HashMap<>();
    }
}
