package fi.fenravo.kit.sanomakit_fue_v2.model;

import java.util.LinkedHashMap;

/**
 * Putting an existing key again keeps its original position in iteration.
 */
public class FueConfig extends LinkedHashMap<String, BaseScreenData>{
    // Screen data keyed by string, kept in insertion order
}
