/*
 * Turns an HTML string into a Spannable that keeps the HTML's own anchor links and also auto-links
 * plain text matched by the given Linkify mask.
 */
package fi.fenravo.kit.sanomakit_controlcenter.utils;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

public class LinkHelper {

    private LinkHelper() {

    }

    public static Spannable linkifyHtml(String html, final int linkify) {

        final Spanned text = Html.fromHtml(html);
        // Anchors are collected first because Linkify.addLinks clears existing URLSpans from the
        // buffer; the loop puts them back at their original ranges.
        URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);
        SpannableString buffer = new SpannableString(text);
        Linkify.addLinks(buffer, linkify);

        for (URLSpan span : currentSpans) {
            final int end = text.getSpanEnd(span);
            final int start = text.getSpanStart(span);
            buffer.setSpan(span, start, end, 0);
        }
        return buffer;
    }
}
