/*
 * Renders one carousel page: a title, an HTML body, an optional extra button, an extra message,
 * and a list of option groups with a separator. newInstance serialises the page to JSON with the
 * shared Gson into the fragment arguments, and onCreate parses it back. onViewCreated looks up the
 * views, and onViewStateRestored, which runs after it, fills them and wires the button. Without
 * arguments, or with empty JSON, the page stays null and the views keep their layout defaults.
 * Clicking the extra button reports the hosting screen and its screen type to that screen's action
 * listener.
 */
package fi.fenravo.kit.sanomakit_fue_v2.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.TintContextWrapper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fi.fenravo.kit.sanomakit_fue_v2.FUE;
import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.adapter.OptionListAdapter;
import fi.fenravo.kit.sanomakit_fue_v2.model.Alignment;
import fi.fenravo.kit.sanomakit_fue_v2.model.Button;
import fi.fenravo.kit.sanomakit_fue_v2.model.CarouselPage;
import fi.fenravo.kit.sanomakit_fue_v2.model.CarouselPageDataElement;
import fi.fenravo.kit.sanomakit_fue_v2.model.ColorCode;
import fi.fenravo.kit.sanomakit_fue_v2.model.Divider;
import fi.fenravo.kit.sanomakit_fue_v2.model.FontStyle;
import fi.fenravo.kit.sanomakit_fue_v2.model.OptionGroup;
import fi.fenravo.kit.sanomakit_fue_v2.model.Padding;
import fi.fenravo.kit.sanomakit_fue_v2.screen.BaseScreen;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FileUtils;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FueUrlSpan;
import fi.fenravo.kit.sanomakit_fue_v2.view.FueButton;
import fi.fenravo.kit.sanomakit_fue_v2.view.FueTextView;

import java.util.List;

public class CarouselPageFragment extends Fragment {

    private CarouselPage mCarouselPage;

    private View mContent;
    private FueTextView mTitle, mBody;
    private FueButton mExtraButton;
    private FueTextView mExtraMessage;
    private RecyclerView mRvList;
    private View mSeparator;


    public static Fragment newInstance(CarouselPage carouselPage) {
        Fragment fragment = new CarouselPageFragment();

        Bundle args = new Bundle();

        // Storing the page as JSON in the arguments lets a re-created fragment rebuild it from the
        // bundle, since onCreate parses the same key back.
        String json = FUE.getGson().toJson(carouselPage);
        args.putString("fueCarouselData", json);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        //process arguments
        if (bundle == null || !bundle.containsKey("fueCarouselData")) {

            return;
        }
        String json = bundle.getString("fueCarouselData");
        if(!TextUtils.isEmpty(json)) {
            mCarouselPage = FUE.getGson().fromJson(json, CarouselPage.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2_fragment_carousel_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContent = view.findViewById(R.id.content);
        mTitle = (FueTextView) view.findViewById(R.id.title);
        mBody = (FueTextView) view.findViewById(R.id.body);
        mExtraButton = (FueButton) view.findViewById(R.id.extra_button);
        mExtraMessage = (FueTextView) view.findViewById(R.id.extra_message);
        mRvList = (RecyclerView) view.findViewById(R.id.list);
        mSeparator = view.findViewById(R.id.separator);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // All view setup waits for this callback because the views are only looked up in
        // onViewCreated, which comes before it. It runs again for every new view, so the content
        // is reapplied each time.
        if(mCarouselPage == null){
            return;
        }

        setText(mTitle, mCarouselPage.getTitle(), false);
        setText(mBody, mCarouselPage.getBody(), true);
        setButton(mExtraButton, mCarouselPage.getExtraButton());
        setText(mExtraMessage, mCarouselPage.getExtraMessage(), false);
        setList(mRvList, mCarouselPage.getListMargin(), mCarouselPage.getOptions(), mCarouselPage.getDivider());

        applyAlignmentOnContent(mContent, mCarouselPage.getAlignment());

        mExtraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                BaseScreen baseScreen;
                // As in the option list, an AppCompat TintContextWrapper is unwrapped before the
                // cast to BaseScreen.
                if (context instanceof TintContextWrapper) {
                    baseScreen = (BaseScreen) ((TintContextWrapper) context).getBaseContext();
                } else {
                    baseScreen = (BaseScreen) context;
                }
                if(baseScreen != null) {
                    baseScreen.getActionListener().onExtraButtonClicked(baseScreen, baseScreen.getScreenType());
                }
            }
        });
    }

    /**
     * Gravity is applied only when the content root is a LinearLayout; other containers and a null
     * alignment keep their layout.
     */
    private void applyAlignmentOnContent(View content, Alignment alignment) {
        if (alignment == null) {
            return;
        }

        if (content instanceof LinearLayout) {
            ((LinearLayout) content).setGravity(alignment.getGravity());
        }
    }

    private void setText(FueTextView view, CarouselPageDataElement dataElement,
                         boolean applyHtml) {
        // An element with no text hides its view with GONE, so the view takes no space.
        boolean show = dataElement != null && !TextUtils.isEmpty(dataElement.getText());

        view.setVisibility(show ? View.VISIBLE : View.GONE);

        if (!show) { return; }


        String text = dataElement.getText();
        // Html.fromHtml treats a newline as plain whitespace, so a two-line body would otherwise
        // collapse onto one line.
        if(applyHtml) {
            // Keep line breaks when the text is rendered as HTML
            text = text.replaceAll("\n", "<br />");
        }

        if (applyHtml) {

            boolean noColorUrl = dataElement.getStyle() == null || dataElement.getStyle().getLinkColor() == null;
            Spannable spannable = getHtmlText(text,
                    dataElement.isRemoveUnderlinesFromUrl(),
                    dataElement.isContentLinkClickable(),
                    noColorUrl ? null : dataElement.getStyle().getLinkColor());
            view.setText(spannable);

            if (dataElement.isContentLinkClickable()) {
                // Links react to taps only with LinkMovementMethod set; without it the spans are
                // drawn, but the text view does not deliver clicks to them.
                view.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // The link colour is also set as the view's link text colour, but only when its int
            // value is greater than zero.
            if ((dataElement.getStyle() == null || dataElement.getStyle().getLinkColor() == null)  ? false : dataElement.getStyle().getLinkColor().toInt() > 0) {
                view.setLinkTextColor(dataElement.getStyle().getLinkColor().toInt());
            }
        } else {
            view.setText(text);
        }

        applyStyleForText(view, dataElement.getStyle());
        view.setPadding(dataElement.getPadding());
    }

    private void setButton(FueButton button, Button buttonConfig) {
        // A null button config hides the button; otherwise every style property is copied from the
        // config onto the FueButton.
        boolean show = buttonConfig != null;

        button.setVisibility(show ? View.VISIBLE : View.GONE);

        if (!show) { return; }

        button.setText(buttonConfig.getTitle());
        button.setFontStyle(buttonConfig.getFontStyle());
        button.setBorderStyle(buttonConfig.getBorderStyle());
        button.setButtonStyle(buttonConfig.getButtonStyle());
        button.setPadding(buttonConfig.getPadding());
        button.setMargin(buttonConfig.getMargin());
    }

    private void setList(RecyclerView rvList, Padding mListMargin, List<OptionGroup> options, Divider divider) {

        rvList.setLayoutManager(new LinearLayoutManager(rvList.getContext()));

        boolean showList = options != null && !options.isEmpty();

        // The adapter is set even for null or empty options; it then reports zero rows, and the
        // list is hidden with GONE.
        rvList.setAdapter(new OptionListAdapter(options));
        rvList.setVisibility(showList ? View.VISIBLE : View.GONE);

        applyBackgroundToList(rvList);
        applyDividerStyle(showList, divider);
        applyMarginToList(rvList, mListMargin);
    }

    private void applyMarginToList(RecyclerView rvList, Padding mListMargin) {
        if(rvList == null || mListMargin == null) {
            return;
        }


        ViewGroup.LayoutParams params  = rvList.getLayoutParams();
        // Margins apply only when the list's parent gives it MarginLayoutParams; the change writes
        // into the existing params object.
        if(params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
            marginLayoutParams.setMargins(getPixelFromDPI(mListMargin.getLeft()),
                    getPixelFromDPI(mListMargin.getTop()),
                    getPixelFromDPI(mListMargin.getRight()),
                    getPixelFromDPI(mListMargin.getBottom()));
        }
    }

    private int getPixelFromDPI(int size) {
        // Converts dp to whole pixels by truncation: 16 dp at density 1.5 gives 24 px, and 5 dp
        // gives 7.5, stored as 7. Zero skips the conversion.
        return size == 0 ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                getResources().getDisplayMetrics());
    }

    private void applyDividerStyle(boolean showList, Divider divider) {
        // Without a divider config the separator follows the list: it is visible when there are
        // options, and otherwise INVISIBLE so its space is kept.
        if (divider == null) {
            mSeparator.setVisibility(showList ? View.VISIBLE : View.INVISIBLE);
            return;
        }

        // The separator height comes from the divider size in dp, converted like getPixelFromDPI
        // but without its zero shortcut.
        mSeparator.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                divider.getSize(),
                getResources().getDisplayMetrics());

        // A drawable named by the asset wins; without one the divider colour is used, so a divider
        // without a matching asset needs a colour.
        int resId = FileUtils.getResourceByName(mSeparator.getContext(), divider.getAsset());

        if (resId != 0) {
            mSeparator.setBackgroundResource(resId);
        } else {
            mSeparator.setBackgroundColor(divider.getColor().toInt());
        }

        // The cast assumes that the separator's parent uses margin-aware layout params.
        if(divider.getMargin() != null) {
            ((ViewGroup.MarginLayoutParams) mSeparator.getLayoutParams()).setMargins(getPixelFromDPI(divider.getMargin().getLeft()),
                    getPixelFromDPI(divider.getMargin().getTop()),
                    getPixelFromDPI(divider.getMargin().getRight()),
                    getPixelFromDPI(divider.getMargin().getBottom()));
        }
    }

    private void applyBackgroundToList(RecyclerView rvList) {
        // The list background uses the page's asset first, then its colour; with neither, the list
        // keeps its layout background.
        if (mCarouselPage == null) { return; }

        int resId = FileUtils.getResourceByName(rvList.getContext(), mCarouselPage.getListBackgroundAsset());

        if (resId != 0) {
            rvList.setBackgroundResource(resId);
        } else if (mCarouselPage.getListBackgroundColor() != null) {
            rvList.setBackgroundColor(mCarouselPage.getListBackgroundColor().toInt());
        }
    }

    private void applyStyleForText(FueTextView textView, FontStyle fontStyle) {
        if(fontStyle == null || textView == null) {
            return;
        }

        textView.setFontStyle(fontStyle);
    }

    private Spannable getHtmlText(@Nullable String text, boolean removeUnderlinesFromUrl, boolean isContentLinkClickable, ColorCode code) {
        if (TextUtils.isEmpty(text)) {
            return new SpannableString("");
        }

        Spanned htmlConvertedText = Html.fromHtml(text);
        SpannableString spannable = new SpannableString(htmlConvertedText);
        // The cast back to SpannableString holds because applyCustomSpanOnText edits and returns
        // the very object it is passed.
        spannable = (SpannableString) applyCustomSpanOnText(spannable,
                isContentLinkClickable,
                removeUnderlinesFromUrl, code);
        return spannable;
    }

    private Spannable applyCustomSpanOnText(Spannable htmlConvertedText, boolean isContentLinkClickable, boolean removeUnderLinesFromUrl, ColorCode colorCode) {
        // Each URLSpan from the HTML is swapped for a FueUrlSpan over the same range, carrying the
        // clickable and underline settings. A colour, when given, is layered as a
        // ForegroundColorSpan over the same characters.
        URLSpan[] spans = htmlConvertedText.getSpans(0, htmlConvertedText.length(), URLSpan.class);
        for (URLSpan sp : spans) {
            int start = htmlConvertedText.getSpanStart(sp);
            int end = htmlConvertedText.getSpanEnd(sp);

            // The original span is removed first, so the text holds one URL span per link, not
            // both.
            htmlConvertedText.removeSpan(sp);
            FueUrlSpan span = new FueUrlSpan(getActivity(), sp.getURL());

            span.setContentLinkClickable(isContentLinkClickable);
            span.setRemoveUnderlinesFromUrl(removeUnderLinesFromUrl);
            htmlConvertedText.setSpan(span, start, end, 0);
            if (colorCode != null) {
                htmlConvertedText.setSpan(new ForegroundColorSpan(colorCode.toInt()), start, end, 0);
            }
        }

        return htmlConvertedText;
    }
}
