package fi.fenravo.kit.sanomakit_analytics_base.events;

import android.text.TextUtils;

import fi.fenravo.kit.sanomakit_analytics_base.backend.BackendType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of every analytics event given to the Engine. It carries custom key-value parameters, the
 * backends it may go to (all by default), and optional content information for Krux.
 */
public abstract class Event {

    /**
     * Kept in insertion order, so every backend sees the parameters in the order they were added.
     */
    private final Map<String, String> customParameters = new LinkedHashMap<>();

    /**
     * Null means every backend.
     */
    private Set<BackendType> allowedBackendTypes;

    private Enum<?> info;
    private LeikiInformation leikiInformation;

    public Event() {
    }

    /**
     * @param info             kind of the content, sent to Krux as its ordinal; may be null
     * @param leikiInformation keywords of the content; may be null
     */
    protected Event(Enum<?> info, LeikiInformation leikiInformation) {
        this.info = info;
        this.leikiInformation = leikiInformation;
    }

    /**
     * Limits the event to the given backends. Null lifts the limit; ALL among the types allows
     * every backend.
     */
    public void setAllowedBackendTypes(BackendType... backendTypes) {
        if (backendTypes == null) {
            allowedBackendTypes = null;
            return;
        }

        allowedBackendTypes = EnumSet.noneOf(BackendType.class);
        Collections.addAll(allowedBackendTypes, backendTypes);
    }

    public boolean canSendForBackendType(BackendType backendType) {
        return allowedBackendTypes == null
                || allowedBackendTypes.contains(BackendType.ALL)
                || allowedBackendTypes.contains(backendType);
    }

    /**
     * Adds a parameter for every backend. A later value for the same key replaces the earlier one.
     */
    public void addCustomParameter(String key, String value) {
        customParameters.put(key, value);
    }

    /**
     * @return a copy of the custom parameters, in the order they were added
     */
    public Map<String, String> getCustomParameters(BackendType backendType) {
        return new LinkedHashMap<>(customParameters);
    }

    /**
     * @param strictMode when true, parameters with an empty key or value are left out
     * @return a copy of the custom parameters, in the order they were added
     */
    public Map<String, String> getCustomParameters(BackendType backendType, boolean strictMode) {
        Map<String, String> parameters = getCustomParameters(backendType);
        if (!strictMode) {
            return parameters;
        }

        Map<String, String> strictParameters = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                strictParameters.put(entry.getKey(), entry.getValue());
            }
        }
        return strictParameters;
    }

    /**
     * @return the kind of the content, or null when not given
     */
    public Enum<?> getInfo() {
        return info;
    }

    /**
     * @return the Leiki keywords of the content, or null when not given
     */
    public LeikiInformation getLeikiInformation() {
        return leikiInformation;
    }
}
