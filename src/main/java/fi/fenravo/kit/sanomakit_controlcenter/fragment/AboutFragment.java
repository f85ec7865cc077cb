/*
 * Shows an informational privacy screen for one PrivacyOption, made of a title, an icon, a pager
 * of description pages with a dot indicator, and an optional action button. getInstance packs the
 * option's ordinal and the content as Gson JSON into the arguments. onCreate unpacks them into the
 * two fields before the view exists. onViewCreated then fills each view it finds and skips any the
 * layout lacks. The action button offers the click to the global privacy listener first, and
 * otherwise opens the content URL in InternalWebView.
 */
package fi.fenravo.kit.sanomakit_controlcenter.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import fi.fenravo.kit.sanomakit_base.view.indicator.CirclePageIndicator;
import fi.fenravo.kit.sanomakit_controlcenter.PrivacyControlCenter;
import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.adapter.DescriptionPagerAdapter;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyContent;
import fi.fenravo.kit.sanomakit_controlcenter.model.PrivacyOption;
import fi.fenravo.kit.sanomakit_controlcenter.screen.InternalWebView;

public class AboutFragment extends Fragment {

    /**
     * Stays null when the arguments carry no content string, so every view step checks it before
     * use.
     */
    @Nullable
    private PrivacyContent privacyContent;

    private PrivacyOption privacyOption;

    /**
     * Keeps the state in the argument bundle rather than in constructor fields, so the values come
     * back through getArguments when the system recreates the fragment. The option is stored as
     * its enum ordinal.
     */
    public static AboutFragment getInstance(PrivacyOption privacyOption, PrivacyContent privacyContent) {
        AboutFragment aboutFragment = new AboutFragment();

        final Bundle bundle = new Bundle();
        bundle.putInt("privacyOption", privacyOption.ordinal());
        bundle.putString("privacyContent",
                PrivacyControlCenter.getGson().toJson(privacyContent));
        aboutFragment.setArguments(bundle);
        return aboutFragment;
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

        // getInt yields 0 when the key is absent, so a missing option resolves to the first enum
        // constant. The ordinal only means the same option while the enum order matches the one
        // used in getInstance.
        final int optionOrdinal = args.getInt("privacyOption");
        privacyOption = PrivacyOption.values()[optionOrdinal];

        final String content = args.getString("privacyContent");
        if (!TextUtils.isEmpty(content)) {
            privacyContent = PrivacyControlCenter.getGson().fromJson(content, PrivacyContent.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_privacy_about, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatTextView title = (AppCompatTextView) view.findViewById(R.id.title);
        final AppCompatImageView icon = (AppCompatImageView) view.findViewById(R.id.icon);

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        final CirclePageIndicator pageIndicator = (CirclePageIndicator) view.findViewById(R.id.pagerIndicator);
        final AppCompatButton actionButton = (AppCompatButton) view.findViewById(R.id.action_button);

        if (title != null) {
            CharSequence titleText = "";
            // The title is parsed as HTML, so markup in the content shows as styled text. A null
            // or empty title leaves the view blank.
            if (privacyContent != null && !TextUtils.isEmpty(privacyContent.getTitle())) {
                titleText = Html.fromHtml(privacyContent.getTitle());
            }
            title.setText(titleText);
        }

        if (icon != null) {
            int resourceDrawable;
            // Only the terms option gets the terms icon; every other option shows the heart icon.
            if (privacyOption == PrivacyOption.TERMS_AND_CONDITION) {
                resourceDrawable = R.drawable.ic_privacy_terms;
            } else {
                resourceDrawable = R.drawable.ic_privacy_heart;
            }
            icon.setImageResource(resourceDrawable);
        }

        if (viewPager != null) {
            // Each description string becomes one page. The null third argument means this screen
            // passes no disabled text.
            final DescriptionPagerAdapter descriptionPagerAdapter =
                    new DescriptionPagerAdapter(getChildFragmentManager(),
                            privacyContent != null ? privacyContent.getDescription() : null, null);
            viewPager.setAdapter(descriptionPagerAdapter);
        }
        updatePageIndicator(pageIndicator, viewPager);

        updateActionButton(actionButton);
    }

    /**
     * The indicator is hidden when there is no content or fewer than two descriptions; a single
     * description gives one page, so dots would add nothing. Only with two or more descriptions is
     * it bound to the pager.
     */
    private void updatePageIndicator(CirclePageIndicator pageIndicator, ViewPager viewPager) {
        if (pageIndicator == null) {
            return;
        }

        if (privacyContent == null) {
            pageIndicator.setVisibility(View.GONE);
            return;
        }

        final List<String> descriptionList = privacyContent.getDescription();
        if (descriptionList == null || descriptionList.size() < 2) {
            pageIndicator.setVisibility(View.GONE);
        } else {
            pageIndicator.setViewPager(viewPager);
        }
    }

    private void updateActionButton(AppCompatButton button) {
        if (button == null) {
            return;
        }

        // The button is shown only when there is a URL to open. A label from the content replaces
        // the layout default when present.
        final boolean hideButton = privacyContent == null || TextUtils.isEmpty(privacyContent.getUrl());
        if (hideButton) {
            button.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(privacyContent.getActionLabel())) {
                button.setText(privacyContent.getActionLabel());
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The privacy listener can return true to handle the click itself, in which
                    // case the web view is not started.
                    boolean intercepted = false;
                    if (PrivacyControlCenter.getPrivacyListener() != null) {
                        intercepted = PrivacyControlCenter.getPrivacyListener()
                                .onActionButtonClicked(view.getContext(), privacyOption);
                    }

                    if (intercepted) {
                        return;
                    }
                    startActivity(InternalWebView.prepareLaunchWithData(
                            view.getContext(), privacyOption, privacyContent.getUrl()));
                }
            });
        }

    }
}
