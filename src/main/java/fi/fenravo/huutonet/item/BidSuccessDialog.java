/*
 * A confirmation dialog shown after a successful bid, with the bid amount in euros placed inside
 * an HTML-formatted message. show stores the price as text before displaying the dialog, and
 * onStart fills in the body text. That step is skipped when the body, the price or the text view
 * is missing, and the dialog then shows without the amount.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.text.Html;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.ModalDialog;
import fi.fenravo.huutonet.utils.CurrencyUtils;

public class BidSuccessDialog extends ModalDialog {
    private String bidPrice;

    public static BidSuccessDialog show(Context context, double price) {
        final BidSuccessDialog dialog = new BidSuccessDialog(context);
        // Double.toString turns 12.5 into "12.5", and this string is the value getEuro formats in
        // onStart.
        dialog.bidPrice = Double.toString(price);
        try {
            // If the activity's window cannot host the dialog, the exception is swallowed and the
            // unshown dialog is still returned to the caller.
            dialog.show();
        } catch (WindowManager.BadTokenException e){
            /*
            BadTokenException is thrown when dialog cannot be attached to parent Activity
             */
        }
        return dialog;
    }

    public BidSuccessDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (body == null) {
            return;
        }
        if (Strings.isNullOrEmpty(bidPrice)) {
            return;
        }
        final TextView textView = (TextView) body.findViewById(R.id.your_bid_is);
        if (textView != null) {
            final String price = CurrencyUtils.SmartDecimalFormat.getEuro(bidPrice);
            // you_have_bidded_x is a format pattern with one slot for the formatted price. The
            // result is parsed as HTML so that markup in the resource is rendered rather than
            // shown as text.
            textView.setText(Html.fromHtml(String.format(
                            getContext()
                                    .getResources()
                                    .getString(R.string.you_have_bidded_x),
                            price))
            );
        }
    }

    @Override
    protected String getHeader() {
        return getContext()
                .getResources()
                .getString(R.string.bid_successful);
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_bid_success;
    }
}
