/*
 * A confirmation dialog shown after a buy-now purchase, displaying the paid price in euros inside
 * an HTML-formatted message. show converts the price to a string before displaying the dialog.
 * onStart fills in the text view only when the body, the price and the view are all present.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.ModalDialog;
import fi.fenravo.huutonet.utils.CurrencyUtils;

public class BuyNowSuccessDialog extends ModalDialog {
    private String price;

    public static BuyNowSuccessDialog show(Context context, double price) {
       final BuyNowSuccessDialog dialog = new BuyNowSuccessDialog(context);
        // Double.toString gives, for example, "25.0" for 25, and getEuro formats that string in
        // onStart.
        dialog.price = Double.toString(price);
        // No exception handling surrounds this call, so anything thrown by show() reaches the
        // caller.
        dialog.show();
        return dialog;
    }

    public BuyNowSuccessDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (body == null) {
            return;
        }
        if (Strings.isNullOrEmpty(price)) {
            return;
        }
        final TextView textView = (TextView) body.findViewById(R.id.you_have_purchased);
        if (textView != null) {
            final String p = CurrencyUtils.SmartDecimalFormat.getEuro(price);
            // you_have_purchased_x takes the formatted price as its one argument, and the result
            // is parsed as HTML so markup in the resource is rendered.
            textView.setText(Html.fromHtml(String.format(
                    getContext()
                            .getResources()
                            .getString(R.string.you_have_purchased_x),
                    p))
            );
        }
    }

    @Override
    protected String getHeader() {
        return getContext()
                .getResources()
                .getString(R.string.purchase_successful);
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_buy_now_success;
    }
}
