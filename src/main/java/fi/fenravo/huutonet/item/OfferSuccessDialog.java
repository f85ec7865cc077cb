package fi.fenravo.huutonet.item;

import android.content.Context;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.ModalDialog;

public class OfferSuccessDialog extends ModalDialog {

    public OfferSuccessDialog(Context context) {
        super(context);
    }

    /**
     * Create this dialog
     */
    public static OfferSuccessDialog show(Context context) {
        OfferSuccessDialog offerSuccessDialog = new OfferSuccessDialog(context);
        offerSuccessDialog.show();

        return offerSuccessDialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (body == null) {
            return;
        }

    }

    @Override
    protected String getHeader() {
        return getContext().getResources().getString(R.string.offer_successful);
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_offer_success;
    }
}
