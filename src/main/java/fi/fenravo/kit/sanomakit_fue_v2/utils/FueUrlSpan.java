/*
 * A clickable text link that routes its URL by scheme: URLs with the app's settings scheme open a
 * system settings screen named by the host, URLs whose scheme starts with http open in the in-app
 * InternalWebView, and any other URL gets the standard URLSpan handling. Setters can disable the
 * click or turn off the underline.
 */
package fi.fenravo.kit.sanomakit_fue_v2.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;

import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.model.Button;
import fi.fenravo.kit.sanomakit_fue_v2.screen.InternalWebView;

public class FueUrlSpan extends URLSpan {

    private boolean contentLinkClickable = true;
    private boolean removeUnderlinesFromUrl = false;
    /**
     * Context used to start the activities, rather than the clicked view's context.
     */
    private Context context;
    private static final String SETTINGS_ADS_ACTIVITY_ACTION = "com.google.android.gms.settings.ADS_PRIVACY";
    private static final String SETTINGS_ADS_ACTIVITY_PACKAGE = "com.google.android.gms";

    public FueUrlSpan(Context context, String url) {
        super(url);
        this.context = context;
    }

    public void setContentLinkClickable(boolean clickable) {
        this.contentLinkClickable = clickable;
    }

    public void setRemoveUnderlinesFromUrl(boolean removeUnderlines) {
        this.removeUnderlinesFromUrl = removeUnderlines;
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        super.updateDrawState(textPaint);
        if (removeUnderlinesFromUrl) {
            textPaint.setUnderlineText(false);
        } else {
            textPaint.setUnderlineText(true);
        }
    }

    @Override
    public void onClick(View widget) {

        // A disabled span or an empty URL makes the click do nothing at all, not even the default
        // URLSpan handling.
        if (!TextUtils.isEmpty(getURL()) && contentLinkClickable) {

            Intent intent;
            Uri uri = Uri.parse(getURL());
            if (widget.getContext().getString(R.string.settings_scheme).equals(uri.getScheme())) {

                String host = uri.getHost();
                // The ads privacy screen gets an explicit package and the default category; any
                // other host is used as the intent action, with a package:<this app's package>
                // data URI attached.
                if (SETTINGS_ADS_ACTIVITY_ACTION.equals(host)) {
                    intent = new Intent(SETTINGS_ADS_ACTIVITY_ACTION);
                    intent.setPackage(SETTINGS_ADS_ACTIVITY_PACKAGE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                } else {
                    intent = new Intent(host);
                    intent.setData(Uri.fromParts("package", widget.getContext().getPackageName(), null));
                }

            } else if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {

                // The URL is wrapped in a Button model because
                // InternalWebView.prepareLaunchWithData takes one.
                Button button = new Button();
                button.setUrl(uri.toString());
                intent = InternalWebView.prepareLaunchWithData(widget.getContext(), button);

            } else {
                super.onClick(widget);
                return;
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Log.w("URLSpanNoUnderline", "Activity was not found for intent, " + intent.toString());
            }
        }
    }

}
