/*
 * Displays one description string as a text page; the text is read from the argument bundle in
 * onCreate and rendered in onViewCreated. The text is treated as HTML and passed through
 * LinkHelper with every Linkify pattern, so matching text becomes tappable links.
 */
package fi.fenravo.kit.sanomakit_controlcenter.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fi.fenravo.kit.sanomakit_controlcenter.R;
import fi.fenravo.kit.sanomakit_controlcenter.utils.LinkHelper;

/**
 * a simple fragment to show and handle text only description.
 * */
public class DescriptionFragment extends Fragment {

    private String description;

    /**
     * Stores the text in the arguments so it survives fragment recreation.
     */
    public static Fragment newInstance(String description) {
        final Fragment fragment = new DescriptionFragment();

        final Bundle bundle = new Bundle();
        bundle.putString("description", description);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            this.description = args.getString("description");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_description, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final AppCompatTextView descriptionView = (AppCompatTextView) view.findViewById(R.id.description);

        if (descriptionView != null) {
            CharSequence text = "";
            // An empty or missing description yields empty text rather than passing null into the
            // link helper.
            if (!TextUtils.isEmpty(description)) {
                text = LinkHelper.linkifyHtml(description, Linkify.ALL);
            }

            descriptionView.setText(text);
            // Without the link movement method, the spans created above would be drawn but taps on
            // them would do nothing.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
