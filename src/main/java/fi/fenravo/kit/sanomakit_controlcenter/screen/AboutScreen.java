/*
 * Shows the terms-and-conditions or privacy-policy page in its own activity. It reads an option
 * ordinal and a JSON-encoded PrivacyContent from the intent extras. It picks a theme from the
 * option and sets the toolbar title from the option's string resource. It then hosts an
 * AboutFragment built from the option and the content.
 */
package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.fragment.AboutFragment;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

public class AboutScreen extends BasePrivacyScreen {

    private static final String FRAGMENT_TAG = "about_fragment";

    private PrivacyContent privacyContent;
    private PrivacyOption privacyOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleExtras(getIntent().getExtras());
        // handleExtras finishes the activity and leaves privacyOption null when there are no
        // extras, so building the UI must stop here.
        if (privacyOption == null) {
            return;
        }
        // Any option other than terms and conditions gets the privacy-policy theme. setTheme runs
        // before setContentView so the inflated views pick it up.
        int themeRedId = privacyOption == PrivacyOption.TERMS_AND_CONDITION ? R.style.ControlCenter_TermsAndCondition : R.style.ControlCenter_PrivacyPolicy;
        setTheme(themeRedId);
        setContentView(R.layout.activity_fragment_container);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (null != getSupportActionBar()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(privacyOption.getTitle());
        }

        Fragment fragment = AboutFragment.getInstance(privacyOption, privacyContent);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
    }

    private void handleExtras(Bundle extras) {
        if (extras == null) {
            finish();
            return;
        }

        // The ordinal indexes PrivacyOption.values(). A missing key reads as 0, the first
        // constant.
        privacyOption = PrivacyOption.values()[extras.getInt("privacyOption")];

        String json = extras.getString("privacyContent");
        // With no JSON, privacyContent stays null and the fragment is built with null content.
        if (!TextUtils.isEmpty(json)) {
            privacyContent = PrivacyControlCenter.getGson().fromJson(json, PrivacyContent.class);
        }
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
