package fi.fenravo.kit.sanomakit_fue_v2.screen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.model.Button;

/**
 * A webview for opening internal webview. <br/> Creating the Intent Example:
 * <PRE>
 * Button button = getBaseScreenDataByScreenType().getLeftButton();//or getRightButton();
 * Intent intent = InternalWebView.prepareLaunchWithData(context, button);
 * startActivity(intent);
 * </PRE>
 */
public class InternalWebView extends AppCompatActivity {

    private static final String DEFAULT_URL = "about:blank";

    private WebView mWebView;

    /**
     * Static accessor for launching the internal webview with proper bundle populated.
     *
     * @param context        - the context creating the intent and launching the internal webview.
     * @param buttonToLaunch - the available data which is use at least for determining the url the
     *                       webview should load up. The title of the button is used as title of
     *                       this activity if provided.
     * @return the initialized intent with the passed data.
     */
    @NonNull
    public static Intent prepareLaunchWithData(@NonNull Context context,
                                               @NonNull final Button buttonToLaunch) {
        Intent intent = new Intent(context, InternalWebView.class);
        // The button travels as JSON through FUE's Gson and is parsed back with the same Gson in
        // loadPageFromExtras.
        intent.putExtra("fueButtonData", FUE.getGson().toJson(buttonToLaunch));
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_internal_webview);
        mWebView = (WebView) findViewById(R.id.webview);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        initWebView();

        loadPageFromExtras(getIntent().getExtras());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setDrawingCacheEnabled(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Every link is loaded inside this WebView instead of being handed to another app.
                mWebView.loadUrl(url);
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient());
    }

    private void loadPageFromExtras(final Bundle extras) {
        if (extras == null) {
            mWebView.loadUrl(DEFAULT_URL);
            return;
        }

        final String buttonData = extras.getString("fueButtonData");
        final Button button = FUE.getGson().fromJson(buttonData, Button.class);

        if (getSupportActionBar() != null && button != null) {
            getSupportActionBar().setTitle(button.getTitle());
        }

        String url = (button != null ? button.getUrl() : "");
        if (!TextUtils.isEmpty(url) && url.startsWith("www")) {
            url = "http://" + url;
        }
        //If the url is empty navigate to blank page without errors.
        mWebView.loadUrl(TextUtils.isEmpty(url) ? DEFAULT_URL : url);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar up arrow behaves the same as the back button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
