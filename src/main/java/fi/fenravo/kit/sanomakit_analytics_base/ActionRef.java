package fi.fenravo.kit.sanomakit_analytics_base;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * <strong>Description</strong>
 *
 * ActionRef is used to indicate how the user has acquired a content,
 * for example through organic clicking of the content view, or clicking of a share button.
 *
 * Custom action refs are supported by the static {@link ActionRef#getCustomInstance} method.
 * <p></p>
 *
 * ActionRef should be included in article and content events.
 * <p></p>
 *
 */

public class ActionRef implements Serializable{
    /**
     * Each constant's text form comes from _standardMappings below. A constant without an entry
     * there gets a null value.
     */
    public enum StandardActionRef {
        Back,
        Click,
        SwipeRight,
        SwipeLeft,
        SwipeRightCat,
        SwipeLeftCat,
        SwipeRightArticle,
        SwipeLeftArticle,
        ButtonRight,
        ButtonLeft,
        Share,
        Next,
        Prev,
        Frontpage,
        Sectionpage,
        BackOutside,
        Notif,
        Widget,
        SamsungGear,
        NoteWidget,
    };

    /**
     * EnumMap keyed by the enum. The strings here are the ref values that BackendBase.constructUrl
     * appends as "?ref=<value>".
     */
    private static final Map<StandardActionRef, String> _standardMappings = new EnumMap<>(StandardActionRef.class);
    private static Map<StandardActionRef, String> mappingOverrides = null;

    static {
        _standardMappings.put(StandardActionRef.Back,               "back");
        _standardMappings.put(StandardActionRef.Click,              "click");
        _standardMappings.put(StandardActionRef.SwipeRight,         "swipe-right");
        _standardMappings.put(StandardActionRef.SwipeLeft,          "swipe-left");
        _standardMappings.put(StandardActionRef.SwipeRightCat,      "rightswipe-cat");
        _standardMappings.put(StandardActionRef.SwipeLeftCat,       "leftswipe-cat");
        _standardMappings.put(StandardActionRef.SwipeRightArticle,  "rightswipe-article");
        _standardMappings.put(StandardActionRef.SwipeLeftArticle,   "leftswipe-article");
        _standardMappings.put(StandardActionRef.ButtonRight,        "button-right");
        _standardMappings.put(StandardActionRef.ButtonLeft,         "button-left");
        _standardMappings.put(StandardActionRef.Share,              "share");
        _standardMappings.put(StandardActionRef.Next,               "next");
        _standardMappings.put(StandardActionRef.Prev,               "prev");
        _standardMappings.put(StandardActionRef.Frontpage,          "frontpage");
        _standardMappings.put(StandardActionRef.Sectionpage,        "sectionpage-");
        _standardMappings.put(StandardActionRef.BackOutside,        "back-outside");
        _standardMappings.put(StandardActionRef.Notif,              "notif");
        _standardMappings.put(StandardActionRef.Widget,             "widget");
        _standardMappings.put(StandardActionRef.SamsungGear,        "samsung-gear");
        _standardMappings.put(StandardActionRef.NoteWidget,         "note-widget");
    }

    private final String value;

    /**
     * Private so instances come only from getInstance or getCustomInstance. The value is fixed
     * once built.
     */
    private ActionRef(String value) {
        this.value = value;
    }

    /**
     *
     * @return String value of ActionRef
     */
    public String getValue() {
        return this.value;
    }

    /**
     * Get the ActionRef corresponding to the specified StandardAction
     *
     * @param ref
     * @return the ActionRef
     */
    public static ActionRef getInstance(StandardActionRef ref) {
        String mappedValue = null;
        if(mappingOverrides == null || !mappingOverrides.containsKey(ref)) {
            mappedValue = _standardMappings.get(ref);
        }
        // A new instance is returned on every call, so compare refs by getValue(), not by
        // identity.
        return new ActionRef(mappedValue);
    }

    /**
     * Set a custom action ref value.
     * @param value the string value
     * @return the ActionRef
     */
    public static ActionRef getCustomInstance(String value) {
        // The string is stored exactly as given, with no check, so null or empty values pass
        // through.
        return new ActionRef(value);
    }
}
