/*
 * A modal dialog telling the user that their contact information is missing. The header and the
 * body text come from string resources, with the body rendered from HTML. It holds no state of its
 * own, so show needs only a context.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.ModalDialog;

public class ContactInfoMissingDialog extends ModalDialog {

    public static ContactInfoMissingDialog show(Context context) {
        final ContactInfoMissingDialog dialog = new ContactInfoMissingDialog(context);
        dialog.show();
        return dialog;
    }

    public ContactInfoMissingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the body is null, the dialog appears with its header but without the message.
        if (body == null) {
            return;
        }

        final TextView textView = (TextView) body.findViewById(R.id.contact_info_missing);
        if (textView != null) {
            // Html.fromHtml renders the markup inside the string resource instead of showing the
            // tags literally.
            textView.setText(Html.fromHtml(getContext().getResources().getString(R.string.contact_info_missing)));
        }
    }

    @Override
    protected String getHeader() {
        return getContext().getResources().getString(R.string.contact_info_missing_title);
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_missing_contact_info;
    }
}
