/*
 * Sets up a settings screen for one privacy option from its launching intent. handleExtras runs
 * before any layout: it picks the option and decodes the JSON content, and it finishes the
 * activity when there are no extras, so onCreate stops early. Subclasses supply the default option
 * and build the fragment from the decoded content, which is added only on first creation.
 */
package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

/**
 * Single-pane screen for one settings option: a toolbar titled by the option and the option's
 * fragment built from the "privacyContent" extra.
 */
public abstract class OptionSettingsScreen extends BasePrivacyScreen {

    private static final String FRAGMENT_TAG = "settings_fragment";

    /**
     * Stays null when the "privacyContent" extra is missing or empty, so createFragment must
     * accept null.
     */
    private PrivacyContent privacyContent;
    private PrivacyOption privacyOption;

    /**
     * @return the option shown when the extras name none
     */
    protected abstract PrivacyOption getDefaultOption();

    protected abstract Fragment createFragment(PrivacyContent privacyContent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleExtras(getIntent().getExtras());
        // A null extras bundle makes handleExtras call finish(); returning here skips the layout,
        // toolbar and fragment setup.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(privacyOption.getTitle());
        }

        // After recreation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            Fragment fragment = createFragment(privacyContent);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
        }
    }

    private void handleExtras(Bundle extras) {
        // Set before the null check, so the option is never null whenever the extras exist.
        privacyOption = getDefaultOption();
        if (extras == null) {
            finish();
            return;
        }

        // A missing key falls back to the default's ordinal; a stored ordinal outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        privacyOption = PrivacyOption.values()[extras.getInt("privacyOption", getDefaultOption().ordinal())];

        String json = extras.getString("privacyContent");
        if (!TextUtils.isEmpty(json)) {
            privacyContent = PrivacyControlCenter.getGson().fromJson(json, PrivacyContent.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back, so it simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
