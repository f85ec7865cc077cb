/*
 * Loads and holds the first use experience configuration, a map from screen type to screen data
 * parsed from JSON with Gson. It answers navigation queries by the map's key order. The JSON comes
 * either from an asset file or from the caller, and once a config is held further loads are
 * ignored until release clears it. Screens can be filtered to an allowed list at load time,
 * removeAlreadyVisitedScreens drops those recorded in FuePreferencesUtil, and saveState and
 * restoreState round-trip the config as JSON text.
 */
package fi.fenravo.kit.sanomakit_fue_v2;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.fenravo.kit.sanomakit_base.SKLogger;
import fi.fenravo.kit.sanomakit_fue_v2.exception.InvalidConfigFileException;
import fi.fenravo.kit.sanomakit_fue_v2.model.BaseScreenData;
import fi.fenravo.kit.sanomakit_fue_v2.model.ColorCode;
import fi.fenravo.kit.sanomakit_fue_v2.model.FueConfig;
import fi.fenravo.kit.sanomakit_fue_v2.parser.ColorCodeAdapter;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FileUtils;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FuePreferencesUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class FueConfigManager {

    private static final String DEFAULT_CONFIG_FILENAME = "FirstUseExperience.json";

    private Context context;
    private String configFileName;
    private FueConfig mFueConfig;

    FueConfigManager(Context context, String configFileName) {
        this.context = context;
        this.configFileName = configFileName;
    }

    void initWithConfigFileName(String configFileName, List<String> screenTypes)
            throws IOException, InvalidConfigFileException {
        initWithConfigFileName(configFileName);
        // The filter runs even when the load was skipped because a config was already held, so it
        // can narrow an existing config.
        removeUnwantedScreens(screenTypes);
    }

    void initWithConfigFileName(String configFileName)
            throws IOException, InvalidConfigFileException {
        this.configFileName = configFileName;

        // A null or empty name falls back to the default asset name, and the resulting name is
        // kept for saveState even if no file is read.
        if (TextUtils.isEmpty(this.configFileName)) {
            this.configFileName = DEFAULT_CONFIG_FILENAME;
        }

        if (mFueConfig != null) {
            return;
        }

        String json = FileUtils.readAssetFile(this.configFileName, context);
        init(json);
    }

    void init(String json, List<String> screenTypes) throws InvalidConfigFileException {
        init(json);
        removeUnwantedScreens(screenTypes);
    }

    private void init(String json) throws InvalidConfigFileException {
        if (mFueConfig != null) {
            return;
        }

        if (TextUtils.isEmpty(json)) {
            throw new InvalidConfigFileException("The provided JSON is empty or null.");
        }

        Gson gson = getGson();
        // getGson registers the ColorCode adapter, so parsing here and in restoreState follows the
        // same rules.
        mFueConfig = gson.fromJson(json, FueConfig.class);
    }

    void ensureConfigValidity() throws InvalidConfigFileException {
        if (mFueConfig == null) {
            throw new InvalidConfigFileException("Before starting FUE, you have to initialize it (a.k.a call " +
                    "init(Context, String))!");
        }

        // Both checks throw rather than return, so callers reach navigation only with a loaded,
        // non-empty config.
        if (mFueConfig.isEmpty()) {
            throw new InvalidConfigFileException("FUE configuration file does not contain any valid screen data.!");
        }
    }

    private void removeUnwantedScreens(List<String> screenTypes) {
        // A null or empty allow list keeps every screen.
        if (mFueConfig == null || screenTypes == null || screenTypes.isEmpty()) {
            return;
        }

        Iterator<Map.Entry<String, BaseScreenData>> it = mFueConfig.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BaseScreenData> entry = it.next();
            if (!screenTypes.contains(entry.getKey())) {
                it.remove();
            }
        }
    }

    void removeAlreadyVisitedScreens() {
        List<String> visitedScreens = FuePreferencesUtil.getVisitedScreens(context);
        if (visitedScreens.isEmpty()) {
            SKLogger.log(SKLogger.LogType.DEBUG, "There is no visited screens, show everything.");
            return;
        }

        Iterator<Map.Entry<String, BaseScreenData>> it = mFueConfig.entrySet().iterator();
        while (it.hasNext()) {
            String screenType = it.next().getKey();
            if (visitedScreens.contains(screenType)) {
                it.remove();
            }
        }
    }

    static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(ColorCode.class, new ColorCodeAdapter())
                .create();
    }

    void setFueConfig(FueConfig fueConfig) {
        mFueConfig = fueConfig;
    }

    private List<String> getScreens() {
        if (mFueConfig == null || mFueConfig.keySet().isEmpty()) {
            return null;
        }

        // Screen order is the config's key iteration order, copied into a list so it can be
        // indexed.
        return new ArrayList<String>(mFueConfig.keySet());
    }

    @Nullable
    String getScreen(int index) {
        List<String> screens = getScreens();
        // Any index outside 0 to size minus one yields null rather than throwing.
        if (screens == null || screens.isEmpty() || index < 0 || index >= screens.size()) {
            return null;
        }

        return screens.get(index);
    }

    @Nullable
    String getNextScreen(String currentScreen) {
        List<String> screens = getScreens();
        if (screens == null || screens.isEmpty()) {
            return null;
        }

        // An empty current screen starts at index 0. An unknown screen gives indexOf -1, so the
        // next index is 0; the last screen gives size, which getScreen turns into null. With [a,
        // b, c], next of c is null and next of x is a.
        int screenIndex = 0;
        if (!TextUtils.isEmpty(currentScreen)) {
            int currentScreenIndex = screens.indexOf(currentScreen);
            screenIndex = currentScreenIndex + 1;
        }

        return getScreen(screenIndex);
    }

    @Nullable
    String getPreviousScreen(String currentScreen) {
        List<String> screens = getScreens();
        if (screens == null || screens.isEmpty()) {
            return null;
        }

        // Mirrors getNextScreen: the first screen gives -1 and an unknown one gives -2, both null,
        // while an empty current screen returns the first screen. With [a, b, c], previous of b is
        // a.
        int screenIndex = 0;
        if (!TextUtils.isEmpty(currentScreen)) {
            int currentScreenIndex = screens.indexOf(currentScreen);
            screenIndex = currentScreenIndex - 1;
        }

        return getScreen(screenIndex);
    }

    BaseScreenData getBaseScreenDataByScreenType(String screenType, boolean isSkip) {
        if (TextUtils.isEmpty(screenType) || mFueConfig == null) {
            return null;
        }

        BaseScreenData screenData = mFueConfig.get(screenType);

        // With isSkip, the screen's skip data is returned in place of its main data.
        if (screenData != null && isSkip) {
            screenData = screenData.getSkip();
        }

        return screenData;
    }

    void saveState(Bundle savingBundle) {
        savingBundle.putString("fueConfigFileName", configFileName);
        savingBundle.putString("fueConfig", getGson().toJson(mFueConfig));
    }

    void restoreState(Bundle restoredBundle) {
        if (restoredBundle == null) {
            return;
        }

        configFileName = restoredBundle.getString("fueConfigFileName");
        String fueConfig = restoredBundle.getString("fueConfig");

        // A missing or empty saved config leaves the held one untouched, although the file name is
        // overwritten either way.
        if (!TextUtils.isEmpty(fueConfig)) {
            mFueConfig = getGson().fromJson(fueConfig, FueConfig.class);
        }
    }

    void release() {
        mFueConfig = null;
    }
}
