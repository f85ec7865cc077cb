package fi.fenravo.kit.sanomakit_analytics_base.backend;

/**
 * The known backends, with the class that implements each one and the asset file it is configured
 * from. ALL stands for every backend and has neither.
 */
public enum BackendType {
    ALL("", ""),
    KRUX("fi.fenravo.kit.sanomakit_analytics_krux.Krux", "krux.properties"),
    SAC("fi.fenravo.kit.sanomakit_analytics_sac.SAC", "sac.properties");

    private final String className;
    private final String defaultPropertyName;

    BackendType(String className, String defaultPropertyName) {
        this.className = className;
        this.defaultPropertyName = defaultPropertyName;
    }

    /**
     * @return the fully qualified name of the implementing class, "" for ALL
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the name of the backend's properties file under assets/, "" for ALL
     */
    public String getDefaultPropertyName() {
        return defaultPropertyName;
    }
}
