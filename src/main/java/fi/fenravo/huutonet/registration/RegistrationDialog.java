/*
 * A modal dialog inviting the user to register. It gives ModalDialog its body layout and header.
 * In onCreate it wires the register button to open the registration URL through an ACTION_VIEW
 * intent, and it removes that click listener when the dialog leaves the window.
 */
package fi.fenravo.huutonet.registration;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.ModalDialog;

public class RegistrationDialog extends ModalDialog {

    private View registerButton;

    public RegistrationDialog(Context context) {
        super(context);
    }

    /**
     * Creates and shows the dialog at once, then returns it so the caller can dismiss it later.
     */
    public static RegistrationDialog show(Context context) {
        RegistrationDialog dialog = new RegistrationDialog(context);
        dialog.show();
        return dialog;
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The button lookup needs the body inflated, so it has to run after the superclass
        // onCreate.
        super.onCreate(savedInstanceState);

        registerButton = findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HuutoNetProperties.URL_REGISTER));
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected String getHeader() {
        return getContext().getResources().getString(R.string.register);
    }

    @Override
    public void onDetachedFromWindow() {
        // The button is still null if the dialog is detached before onCreate has run.
        if (registerButton != null) {
            registerButton.setOnClickListener(null);
        }

        super.onDetachedFromWindow();
    }
}
