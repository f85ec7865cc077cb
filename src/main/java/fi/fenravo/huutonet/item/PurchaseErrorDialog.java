package fi.fenravo.huutonet.item;

import android.content.Context;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.ModalDialog;

public class PurchaseErrorDialog extends ModalDialog {
    private String header;
    private String errorMessage;

    public PurchaseErrorDialog(Context context) {
        super(context);
    }

    /**
     * Create this dialog
     */
    public static PurchaseErrorDialog show(Context context, String header, String errorMessage) {
        PurchaseErrorDialog purchaseErrorDialog = new PurchaseErrorDialog(context);
        purchaseErrorDialog.header = header;
        purchaseErrorDialog.errorMessage = errorMessage;
        purchaseErrorDialog.show();

        return purchaseErrorDialog;
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (body == null) {
            return;
        }

        if (Strings.isNullOrEmpty(errorMessage)) {
            return;
        }

        TextView purchaseError = (TextView) body.findViewById(R.id.purchase_error);
        if (purchaseError != null) {
            purchaseError.setText(errorMessage);
        }
    }

    @Override
    protected String getHeader() {
        return header;
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_purchase_error;
    }
}
