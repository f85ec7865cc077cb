package fi.fenravo.kit.sanomakit_controlcenter.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;

/**
 * Shows a privacy page (terms, privacy policy, location info) in a WebView, titled by the privacy
 * option it was opened from.
 */
public class InternalWebView extends BasePrivacyScreen {

    private static final String DEFAULT_URL = "about:blank";

    private WebView webView;

    /**
     * Builds the intent that opens the given url for the given option.
     *
     * @param context       the context starting the screen.
     * @param privacyOption the option whose title becomes the screen title.
     * @param url           the page to load; empty loads a blank page.
     * @return the intent to start.
     */
    @NonNull
    public static Intent prepareLaunchWithData(@NonNull Context context, @NonNull PrivacyOption privacyOption, String url) {
        Intent intent = new Intent(context, InternalWebView.class);
        intent.putExtra("privacyOption", privacyOption.ordinal());
        intent.putExtra("privacyUrl", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_privacy_webview);
        webView = (WebView) findViewById(R.id.webview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        initWebView();
        loadPageFromExtras(getIntent().getExtras());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Links stay inside this screen.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void loadPageFromExtras(Bundle extras) {
        String url = null;
        if (extras != null) {
            if (extras.containsKey("privacyOption") && getSupportActionBar() != null) {
                PrivacyOption privacyOption = PrivacyOption.values()[extras.getInt("privacyOption")];
                getSupportActionBar().setTitle(privacyOption.getTitle());
            }
            url = extras.getString("privacyUrl");
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView.loadUrl(TextUtils.isEmpty(url) ? DEFAULT_URL : url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
