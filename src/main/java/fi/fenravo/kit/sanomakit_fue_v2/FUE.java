/*
 * Entry point of the first use experience flow, holding one static instance that owns a config
 * manager for the screen list, a font manager for typefaces and a navigation manager that launches
 * the screen activity. Callers create it through Builder or getInstance, load a configuration,
 * then call startFue, which validates the config and opens its first screen. Screens then ask it
 * for next, previous and first screen types and their data. saveState and restoreState carry
 * config and navigation state through a Bundle.
 */
package fi.fenravo.kit.sanomakit_fue_v2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_fue_v2.exception.InvalidConfigFileException;
import fi.fenravo.kit.sanomakit_fue_v2.model.BaseScreenData;
import fi.fenravo.kit.sanomakit_fue_v2.model.FueConfig;
import fi.fenravo.kit.sanomakit_fue_v2.model.ScreenOrientation;
import fi.fenravo.kit.sanomakit_fue_v2.screen.FragmentedFueScreen;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FuePreferencesUtil;

import java.io.IOException;
import java.util.List;

public class FUE {

    private static FUE instance = null;

    private FueConfigManager fueConfigManager;

    private FueFontManager fueFontManager;

    private FueNavigationManager fueNavigationManager;

    private FUE(Context context, String configFileName, ScreenOrientation supportedScreenOrientation,
                List<String> includedScreenTypes, Class<? extends FragmentedFueScreen> fueActivityClass) {

        // The static instance is replaced first, so each build() call makes the new object the one
        // getInstance returns.
        instance = this;
        instance.fueConfigManager = new FueConfigManager(context, configFileName);

        // A failed load is only logged and the object is still built; startFue later throws
        // InvalidConfigFileException if no config was loaded.
        try {
            fueConfigManager.initWithConfigFileName(configFileName, includedScreenTypes);
        } catch (IOException | InvalidConfigFileException e) {
            SKLogger.log(SKLogger.LogType.ERROR, "Failed to init FUE from config file", e);
        }

        instance.fueFontManager = new FueFontManager(context);

        instance.fueNavigationManager = new FueNavigationManager(context);
        instance.fueNavigationManager.initialize(supportedScreenOrientation, includedScreenTypes);

        // The activity class is persisted through FuePreferencesUtil, which is where the
        // navigation manager reads it back when opening a screen.
        FuePreferencesUtil.setFueActivityClass(context, fueActivityClass);
    }

    public static FUE getInstance(Context context) {
        if (instance == null) {
            // Without a built instance, one is made with no file name (the config manager then
            // uses its default asset name), no screen filter, and a null activity class passed to
            // FuePreferencesUtil.
            instance = new FUE(context, null, ScreenOrientation.BOTH, null, null);
        }
        return instance;
    }

    public void init(String json, List<String> includedScreenTypes) throws InvalidConfigFileException {
        fueConfigManager.init(json, includedScreenTypes);
    }

    public void initWithConfigFileName(@Nullable String configFileName) throws IOException, InvalidConfigFileException {
        fueConfigManager.initWithConfigFileName(configFileName);
    }

    /**
     * This overload takes JSON text, not a file name, and does the same as init.
     */
    public void initWithConfigFileName(String json, List<String> includedScreenTypes) throws InvalidConfigFileException {
        fueConfigManager.init(json, includedScreenTypes);
    }

    public void setFueConfig(FueConfig config) throws InvalidConfigFileException {
        if (config == null) {
            throw new InvalidConfigFileException("The config cannot be null.");
        }
        fueConfigManager.setFueConfig(config);
    }

    private void ensureConfigValidity() throws InvalidConfigFileException {
        fueConfigManager.ensureConfigValidity();
    }

    public void startFue() throws InvalidConfigFileException {
        ensureConfigValidity();
        // Opens the first screen in the config's key order, after the validity check has confirmed
        // that a config is loaded.
        fueNavigationManager.openScreen(fueConfigManager.getScreen(0));
    }

    public void startFueWithNewScreensOnly() throws InvalidConfigFileException {
        ensureConfigValidity();
        // Visited screens are removed from the held config itself, so later next and previous
        // lookups skip them too for as long as this config is held.
        fueConfigManager.removeAlreadyVisitedScreens();
        fueNavigationManager.openScreen(fueConfigManager.getScreen(0));
    }

    public void saveState(Bundle bundle) {
        // Both managers write their own distinct keys into the same Bundle.
        fueConfigManager.saveState(bundle);
        fueNavigationManager.saveState(bundle);
    }

    public void restoreState(Bundle state) {
        if (state == null) {
            return;
        }
        fueConfigManager.restoreState(state);
        fueNavigationManager.restoreState(state);
    }

    public void release() {
        // Only the config is dropped; a following load can then take effect, since loading is
        // skipped while a config is held.
        fueConfigManager.release();
    }

    public String getNextScreenType(String currentScreenType) {
        return fueConfigManager.getNextScreen(currentScreenType);
    }

    public String getPreviousScreenType(String currentScreenType) {
        return fueConfigManager.getPreviousScreen(currentScreenType);
    }

    public BaseScreenData getBaseScreenDataByScreenType(String screenType, boolean isSkip) {
        return fueConfigManager.getBaseScreenDataByScreenType(screenType, isSkip);
    }

    public String getFirstScreenType() {
        return fueConfigManager.getScreen(0);
    }

    public static Gson getGson() {
        return FueConfigManager.getGson();
    }

    public Typeface getTypeface(String fontFile) {
        return fueFontManager.getTypeface(fontFile);
    }

    public static class Builder {

        private Context context;

        private String configFileName;

        private List<String> includedScreenTypes;

        private Class<? extends FragmentedFueScreen> activityClass;

        /**
         * Orientation defaults to BOTH; the other fields stay null unless set.
         */
        private ScreenOrientation supportedScreenOrientation = ScreenOrientation.BOTH;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConfigFileName(String configFileName) {
            this.configFileName = configFileName;
            return this;
        }

        public Builder setSupportedScreenOrientation(ScreenOrientation orientation) {
            this.supportedScreenOrientation = orientation;
            return this;
        }

        public Builder setIncludedScreenTypes(List<String> screenTypes) {
            this.includedScreenTypes = screenTypes;
            return this;
        }

        public Builder setFueActivityClass(Class<? extends FragmentedFueScreen> activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public FUE build() {
            return new FUE(context, configFileName, supportedScreenOrientation, includedScreenTypes, activityClass);
        }

    }

}
