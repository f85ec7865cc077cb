/*
 * Shows a modal sign-in form, checks the entered username and password, and passes them to the
 * shared UserManager. The result comes back through an observer that onCreate registers before any
 * sign-in can start. While a login is pending, a status view fades in. A response or error fades
 * it out and either marks the password field or, on success, refreshes the activity's options
 * menu, tells the OnSignInListener and dismisses. Cancelling reaches the listener through the
 * dialog-finished callback.
 */
package fi.fenravo.huutonet.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.exeptions.AuthenticationException;
import fi.fenravo.huutonet.model.LoginResponse;
import fi.fenravo.huutonet.publish.FormValidator;
import fi.fenravo.huutonet.ui.component.ModalDialog;

import rx.Observer;

public class LoginDialog extends ModalDialog {


    /**
     * Custom editor action id that the password field's listener accepts alongside the standard
     * IME actions.
     */
    private final static int LOGIN_IME_CODE = 1234;


    /**
     * Callback for the host: onSignIn gets the credentials after an authenticated response, and
     * onCancel fires when the dialog is cancelled.
     */
    public static interface OnSignInListener {
        void onCancel();

        void onSignIn(String username, String password);
    }


    private static final String LOG_TAG = LoginDialog.class.getSimpleName();

    private OnSignInListener onSignInListener;
    private UserLoginObserver loginListener;
    private EditText usernameView;
    private EditText passwordView;

    private View loginStatusView;
    private View buttonRegister;
    private View buttonSignIn;

    /**
     * Filled by validate from the text fields, then reused both for the login call and for the
     * listener.
     */
    private String password;
    private String username;


    public LoginDialog(Context context) {
        super(context);
    }


    /**
     * Builds and shows the dialog in one call; the caller must still call setOnSignInListener on
     * the returned dialog to hear the result.
     */
    public static LoginDialog show(Context context) {
        LoginDialog dialog = new LoginDialog(context);
        dialog.show();
        return dialog;
    }

    @Override
    protected String getHeader() {
        return getContext().getResources().getString(R.string.login);
    }

    public void setOnSignInListener(OnSignInListener onSignInListener) {
        this.onSignInListener = onSignInListener;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Registered here so that responses reach this dialog; dismiss and onDetachedFromWindow
        // unregister it.
        loginListener = new UserLoginObserver();
        UserManager.getInstance().registerLoginObserver(loginListener);

        // Set up the login form.
        usernameView = (EditText) findViewById(R.id.username);
        passwordView = (EditText) findViewById(R.id.password);
        loginStatusView = findViewById(R.id.login_status);

        buttonSignIn = findViewById(R.id.login_button);
        buttonRegister = findViewById(R.id.register_button);

        // restore entered username
        usernameView.setText(username);
        // Pressing done, next, unspecified or the custom action signs in. Soft keyboards may pass
        // a null event. With a key event, only the down action triggers, and the up action is
        // still consumed, so one press sends one login.
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if ((id == LOGIN_IME_CODE) || (id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_ACTION_NEXT) || (id == EditorInfo.IME_ACTION_UNSPECIFIED)) {
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        doSignIn();
                    }
                    return true;
                }
                return false;
            }
        });
        buttonSignIn.setOnClickListener(new DoSignIn());
        buttonRegister.setOnClickListener(new DoRegister());
        // Starts the status view fully transparent so it stays hidden until showProgress(true).
        loginStatusView.setAlpha(0f);

        setOnDialogFinishedListener(new CloseCallback());
    }

    @Override
    public void onDetachedFromWindow() {
        // Unregisters here as well as in dismiss, because the window can detach without dismiss.
        // The listener and view callbacks are dropped too.
        UserManager.getInstance().unregisterLoginObserver(loginListener);

        loginListener = null;

        onSignInListener = null;

        if (passwordView != null) {
            passwordView.setOnEditorActionListener(null);
        }
        if (buttonSignIn != null) {
            buttonSignIn.setOnClickListener(null);
        }
        setOnDialogFinishedListener(null);

        super.onDetachedFromWindow();
    }

    /**
     * Sends nothing when validation fails; otherwise the status view stays shown until the
     * observer gets a response or an error.
     */
    private void doSignIn() {
        if (validate()) {
            showProgress(true);
            UserManager.getInstance().doLogin(username, password);
        }
    }

    /**
     * Copies both fields into username and password and clears old errors. It checks the password
     * before the username, so with both empty only the password error and focus are shown.
     */
    private boolean validate() {
        username = usernameView.getText().toString();
        password = passwordView.getText().toString();

        // Reset errors.
        usernameView.setError(null);
        passwordView.setError(null);

        // login forms passowrd must contain values
        if (FormValidator.isEmpty(passwordView)) {
            passwordView.setError(getContext().getString(fi.fenravo.huutonet.R.string.error_login_password_missing));
            passwordView.requestFocus();
            return false;
        } else if (FormValidator.isEmpty(usernameView)) {
            usernameView.setError(getContext().getString(fi.fenravo.huutonet.R.string.error_login_username_missing));
            usernameView.requestFocus();
            return false;
        }
        return true;
    }

    private void notifyListenerOnSignIn() {
        if (onSignInListener != null) {
            onSignInListener.onSignIn(username, password);
        }
    }

    private void notifyListenerOnCancel() {
        if (onSignInListener != null) {
            onSignInListener.onCancel();
        }
    }

    @Override
    public void show() {
        super.show();

        Analytics.sendLoginViewed(getContext());
    }

    @Override
    public void dismiss() {
        UserManager.getInstance().unregisterLoginObserver(loginListener);
        super.dismiss();
    }

    public void showProgress(final boolean show) {
        // Fades the status view to opaque or transparent over the platform's short animation
        // duration.
        int shortAnimTime = getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        loginStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0);
    }

    @Override
    protected int getBodyLayout() {
        return R.layout.dialog_body_login;
    }

    /**
     * Success and error are ignored here, because the observer handles the login outcome.
     */
    private class CloseCallback implements ModalDialog.OnDialogFinishedListener {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onCancel() {
            notifyListenerOnCancel();
        }

        @Override
        public void onError(Throwable e) {

        }
    }

    private class DoSignIn implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            doSignIn();
        }
    }

    private class DoRegister implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the registration address in whichever app handles viewing it.
            final Intent registerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(HuutoNetProperties.URL_REGISTER));
            getContext().startActivity(registerIntent);
        }
    }


    /**
     * Receives login results from UserManager; both outcomes hide the status view before showing
     * the result.
     */
    private class UserLoginObserver implements Observer<LoginResponse> {

        UserLoginObserver() {
        }

        @Override
        public void onError(Throwable e) {
            Log.i(LOG_TAG, "Attempted login for user failed: " + e.getMessage());
            showProgress(false);

            // Authentication failures put the message on the password field; any other error
            // becomes a short toast with the message appended.
            if (e instanceof AuthenticationException) {
                passwordView.setError(e.getMessage());
                passwordView.requestFocus();
            } else {
                // Some other exception from backend API
                Toast.makeText(getContext(), getContext().getText(fi.fenravo.huutonet.R.string.login_unsuccessful) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onNext(LoginResponse loginResponseModel) {
            showProgress(false);
            // Invalidating the menu lets the activity rebuild it for the signed-in state. The
            // listener is told before dismiss, which unregisters this observer.
            if (loginResponseModel.isUserAuthenticated()) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).invalidateOptionsMenu();
                }
                notifyListenerOnSignIn();
                dismiss();
            } else {
                // A response that is not authenticated keeps the dialog open and shows the
                // server's error message on the password field.
                passwordView.setError(loginResponseModel.getErrorMessage());
                passwordView.requestFocus();
            }
        }
    }
}
