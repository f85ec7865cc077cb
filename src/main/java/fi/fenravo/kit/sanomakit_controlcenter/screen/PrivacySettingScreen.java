/*
 * Shows the privacy settings menu and routes each chosen option to its detail view. The menu
 * content arrives in the intent extras as one JSON map from PrivacyOption to PrivacyContent. If
 * the extras also carry an option ordinal, the menu is skipped: that option's own screen opens and
 * this activity closes. When the layout has a fragment container, a selection replaces the detail
 * fragment beside the list, and the selection survives recreation through saved state. Otherwise
 * each selection starts a separate activity, passing the option ordinal and the content re-encoded
 * as JSON.
 */
package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.gson.reflect.TypeToken;

import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.adapter.PrivacySettingsAdapter;
import fi.fenravo.kit.sanomakit_controlcenter.fragment.AboutFragment;
import fi.fenravo.kit.sanomakit_controlcenter.fragment.LocationFragment;
import fi.fenravo.kit.sanomakit_controlcenter.fragment.TargetingFragment;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PrivacySettingScreen extends BasePrivacyScreen implements PrivacySettingsAdapter.OnPrivacySettingItemSelectedListener {

    private static final String FRAGMENT_TAG = "detail_fragment";

    /**
     * Null until handleExtras decodes it. It stays null when the extras or the JSON are missing,
     * which makes onCreate stop early.
     */
    private Map<PrivacyOption, PrivacyContent> privacyContentMap;
    /**
     * True when the inflated layout contains fragment_container. It decides between swapping
     * fragments and starting activities.
     */
    private boolean isDetailFragmentAvailable;

    private PrivacySettingsAdapter privacySettingsAdapter;
    private RecyclerView rvMenu;

    /**
     * Set only from the launch extras. When it is non-null, the screen acts as a redirect and
     * never shows the menu.
     */
    private PrivacyOption privacyOptionToOpen;
    /**
     * The option shown in the detail pane. It is written to saved state and restored in onCreate.
     */
    private PrivacyOption selectedPrivacyOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleExtras(getIntent().getExtras());
        if (privacyContentMap == null) {
            return;
        }

        if(privacyOptionToOpen != null) {
            PrivacyContent privacyContent = privacyContentMap.get(privacyOptionToOpen);
            if(privacyContent != null) {
                handleMobileNavigation(privacyOptionToOpen, privacyContent);
            }
            // Finishes even when the map has no content for the requested option, so in that case
            // nothing opens.
            finish();
            return;
        }

        setContentView(R.layout.screen_privacy_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (null != getSupportActionBar()) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rvMenu = (RecyclerView) findViewById(R.id.list);
        rvMenu.setLayoutManager(new LinearLayoutManager(this));
        privacySettingsAdapter = new PrivacySettingsAdapter(privacyContentMap, this);
        rvMenu.setAdapter(privacySettingsAdapter);

        // Restored before updateDetailFragment so a recreated two-pane screen reopens the same
        // option instead of the first one.
        if (savedInstanceState != null && savedInstanceState.containsKey("selectedPrivacyOption")) {
            selectedPrivacyOption = PrivacyOption.values()[savedInstanceState.getInt("selectedPrivacyOption", 0)];
        }

        isDetailFragmentAvailable = findViewById(R.id.fragment_container) != null;
        if (isDetailFragmentAvailable) {
            updateDetailFragment();
        }
    }

    private void updateDetailFragment() {
        // With no saved selection, falls back to the first key that is not a header. If the map
        // holds only headers, the pane stays empty.
        PrivacyOption selectedItem = selectedPrivacyOption != null ? selectedPrivacyOption : getFirstValidOption();
        if (selectedItem == null) {
            return;
        }
        onItemSelected(selectedItem, privacyContentMap.get(selectedItem));
    }

    @Nullable
    private PrivacyOption getFirstValidOption() {
        // Order follows the decoded map's key iteration, so which option counts as first depends
        // on that map.
        List<PrivacyOption> options = new ArrayList<>(privacyContentMap.keySet());
        for (PrivacyOption option : options) {
            if (option != PrivacyOption.PRIVACY_SETTINGS_HEADER && option != PrivacyOption.ABOUT_HEADER) {
                return option;
            }
        }
        return null;
    }

    private void handleExtras(Bundle extras) {
        if (extras == null) {
            finish();
            return;
        }

        String privacyContentJson = extras.getString("privacyContent");
        if (TextUtils.isEmpty(privacyContentJson)) {
            finish();
            return;
        }
        // The anonymous TypeToken subclass keeps the generic Map type for Gson, so keys come back
        // as PrivacyOption constants.
        privacyContentMap = PrivacyControlCenter.getGson().fromJson(privacyContentJson, new TypeToken<Map<PrivacyOption, PrivacyContent>>() {
        }.getType());

        if(extras.containsKey("privacyOption")) {
            // Read only when present, because a missing key would read as 0 and open the first
            // option.
            privacyOptionToOpen = PrivacyOption.values()[extras.getInt("privacyOption", 0)];
        }
    }

    @Override
    public void onItemSelected(PrivacyOption privacyOption, PrivacyContent privacyContent) {
        // In two-pane mode, records the choice, highlights it in the adapter, then swaps the
        // detail fragment.
        if (isDetailFragmentAvailable) {
            selectedPrivacyOption = privacyOption;
            privacySettingsAdapter.setSelectedItem(privacyOption);
            handleTabletNavigation(privacyOption, privacyContent);
        } else {
            handleMobileNavigation(privacyOption, privacyContent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as an ordinal. On single-pane screens no selection is recorded, so nothing is
        // saved.
        if (selectedPrivacyOption != null) {
            outState.putInt("selectedPrivacyOption", selectedPrivacyOption.ordinal());
        }
    }

    private void handleTabletNavigation(PrivacyOption privacyOption, PrivacyContent privacyContent) {
        Fragment fragment = null;
        // Header options match no case and leave fragment null, so the container is left as it is.
        switch (privacyOption) {
            case LOCATION:
                fragment = LocationFragment.getInstance(privacyContent);
                break;
            case TARGETING:
                fragment = TargetingFragment.getInstance(privacyContent);
                break;
            case PRIVACY_POLICY:
            case TERMS_AND_CONDITION:
                fragment = AboutFragment.getInstance(privacyOption, privacyContent);
                break;
        }
        if (fragment == null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
    }

    private void handleMobileNavigation(PrivacyOption privacyOption, PrivacyContent privacyContent) {
        Class activityToOpen = null;
        // As in handleTabletNavigation, headers match no case and nothing is started.
        switch (privacyOption) {
            case LOCATION:
                activityToOpen = LocationSettingsScreen.class;
                break;
            case TARGETING:
                activityToOpen = TargetingSettingsScreen.class;
                break;
            case PRIVACY_POLICY:
            case TERMS_AND_CONDITION:
                activityToOpen = AboutScreen.class;
                break;
        }
        if (activityToOpen == null) {
            return;
        }
        Intent intent = new Intent(this, activityToOpen);
        intent.putExtra("privacyOption", privacyOption.ordinal());
        // The content travels as JSON and the receiving activity decodes it with
        // PrivacyControlCenter.getGson().
        intent.putExtra("privacyContent", PrivacyControlCenter.getGson().toJson(privacyContent));
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
