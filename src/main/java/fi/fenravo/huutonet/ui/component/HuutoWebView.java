/*
 * WebView with JavaScript off, a single-column layout and reduced text zoom, which shows an HTML
 * fragment by wrapping it in a page with a small stylesheet.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class HuutoWebView extends WebView {

    public HuutoWebView(Context context) {
        super(context);
        setupWebView();
    }

    public HuutoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public HuutoWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWebView();
    }

    private void setupWebView() {
        getSettings().setTextZoom(86);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        getSettings().setJavaScriptEnabled(false);
    }

    public void setText(String text) {
        // With no base URL and no history URL, the wrapped page is loaded as UTF-8 HTML.
        super.loadDataWithBaseURL(null, applyHtmlFixes(text), "text/html", "UTF-8", null);
    }

    private String applyHtmlFixes(String text) {

        if (text == null) {
            // Null text loads an empty document instead of the styled wrapper.
            return "";
        }

        StringBuilder htmlText = new StringBuilder();
        htmlText.append("<html><head>");

        htmlText.append("<style type=\"text/css\">");
        // Only the top margin of the body is non-zero, and paragraphs lose their default spacing.
        htmlText.append("body {color: #232323; margin: 0.17em 0 0 0; padding: 0;}");
        htmlText.append("p {margin: 0; padding: 0;}");
        htmlText.append("</style>");

        htmlText.append("</head><body>").append(text).append("</body></html>");

        // The replace runs over the whole page, including the caller's fragment, so for example
        // <table height="100%"> becomes <table >.
        return htmlText.toString()
                .replace("height=\"100%\"", "");
    }

}
