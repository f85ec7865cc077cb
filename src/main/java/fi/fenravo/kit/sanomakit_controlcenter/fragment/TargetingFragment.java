/*
 * Shows the targeting screen: a switch bound to the stored targeting preference, a description
 * that changes with the switch state, and an optional account box. The content arrives as Gson
 * JSON in the arguments and is decoded in onCreate. onViewCreated then reads it for the title, the
 * account views and the description. Each switch toggle saves the new value, retints the thumb,
 * swaps the description and informs the privacy listener.
 */
package fi.fenravo.kit.sanomakit_controlcenter.fragment;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.utils.LinkHelper;
import fi.fenravo.kit.sanomakit_controlcenter.utils.PrivacyPreferenceUtil;

public class TargetingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Decoded in onCreate and read by every view step afterwards.
     */
    private PrivacyContent privacyContent;

    private SwitchCompat switchTargeting;

    /**
     * Holds the description view. updateDescriptionText declares a local String with the same
     * name, so it reaches this field through this.
     */
    private AppCompatTextView descriptionText;

    public static TargetingFragment getInstance(PrivacyContent privacyContent) {
        TargetingFragment fragment = new TargetingFragment();

        final Bundle arguments = new Bundle();
        arguments.putString("privacyContent", PrivacyControlCenter.getGson().toJson(privacyContent));
        fragment.setArguments(arguments);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle bundle = getArguments();
        handleArguments(bundle);
    }

    private void handleArguments(Bundle args) {
        if (args == null) {
            return;
        }

        final String content = args.getString("privacyContent");
        if (!TextUtils.isEmpty(content)) {
            privacyContent = PrivacyControlCenter.getGson().fromJson(content, PrivacyContent.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_privacy_targeting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        switchTargeting = (SwitchCompat) view.findViewById(R.id.targeting_switch);
        final AppCompatTextView titleView = (AppCompatTextView) view.findViewById(R.id.title);

        descriptionText = (AppCompatTextView) view.findViewById(R.id.description);
        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());

        final View accountTextView = view.findViewById(R.id.targeting_account_title);
        final View accountButton = view.findViewById(R.id.targeting_account_box);

        // The account title and box are shown only when the content says an account is required.
        if (accountTextView != null) {
            accountTextView.setVisibility(privacyContent.isFenravoAccountRequired() ? View.VISIBLE : View.GONE);
        }

        if (accountButton != null) {
            accountButton.setOnClickListener(this);
            accountButton.setVisibility(privacyContent.isFenravoAccountRequired() ? View.VISIBLE : View.GONE);
        }

        // The stored value is applied before the listener is attached, so restoring it neither
        // saves it again nor notifies the privacy listener.
        final boolean targeting = PrivacyPreferenceUtil.getPreviouslySetTargeting(getContext());
        switchTargeting.setChecked(targeting);
        switchTargeting.setOnCheckedChangeListener(this);
        updateSwitchColor(targeting);

        if (titleView != null) {
            titleView.setText(privacyContent.getTitle());
        }

        updateDescriptionText();
    }

    /**
     * Only the account box registers this fragment as its click listener, so a click here always
     * means a login request. Nothing happens if no privacy listener is set.
     */
    @Override
    public void onClick(View view) {
        if (PrivacyControlCenter.getPrivacyListener() != null) {
            PrivacyControlCenter.getPrivacyListener().onFenravoLoginRequested();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The description is read back from the switch's checked state, which already holds the
        // new value inside this callback.
        updateDescriptionText();
        updateSwitchColor(isChecked);

        PrivacyPreferenceUtil.saveTargeting(getContext(), isChecked);
        if (PrivacyControlCenter.getPrivacyListener() != null) {
            PrivacyControlCenter.getPrivacyListener().onTargetingPreferenceChanged(isChecked);
        }
    }

    private void updateSwitchColor(boolean isChecked) {
        final Activity activity = getActivity();
        int tintColor;
        // From Android M on, the colour is resolved against the activity theme. Older versions, or
        // a fragment with no activity, use the single-argument lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null) {
            tintColor = getResources().getColor(isChecked ? R.color.light_blue : R.color.light_gray
                    , activity.getTheme());
        } else {
            tintColor = getResources().getColor(isChecked ? R.color.light_blue : R.color.light_gray);
        }

        // SRC_IN replaces the thumb's colours with the tint while keeping its shape, so the thumb
        // is blue when on and gray when off.
        switchTargeting.getThumbDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    private void updateDescriptionText() {
        String descriptionText;
        // The on and off states carry separate descriptions. An empty one clears the text instead
        // of being linkified.
        if (switchTargeting.isChecked()) {
            descriptionText = privacyContent.getDescriptionForOnState();
        } else {
            descriptionText = privacyContent.getDescriptionForOffState();
        }
        CharSequence text = "";
        if (!TextUtils.isEmpty(descriptionText)) {
            text = LinkHelper.linkifyHtml(descriptionText, Linkify.ALL);
        }
        this.descriptionText.setText(text);
    }
}
