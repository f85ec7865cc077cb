/*
 * Builds one onboarding content screen from the BaseScreenData that the hosting
 * FragmentedFueScreen activity returns for the current screen type: title, subtitle, image,
 * backgrounds, a paged carousel and up to three buttons. onViewCreated binds the views and then
 * fillUIWithData applies the data in a fixed order, starting any show animation and any timed
 * continue or close. Carousel bodies longer than a resource-defined limit are split on spaces into
 * several pages before they reach the pager adapter. The host can advance the carousel one page at
 * a time through canSwipeDescription until the last page has been shown. Button clicks are
 * forwarded back to the host activity.
 */
package fi.fenravo.kit.sanomakit_fue_v2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import fi.fenravo.kit.sanomakit_base.view.indicator.CirclePageIndicator;
import fi.fenravo.kit.sanomakit_fue_v2.R;
import fi.fenravo.kit.sanomakit_fue_v2.adapter.CarouselPagerAdapter;
import fi.fenravo.kit.sanomakit_fue_v2.model.BaseScreenData;
import fi.fenravo.kit.sanomakit_fue_v2.model.Button;
import fi.fenravo.kit.sanomakit_fue_v2.model.CarouselIndicatorType;
import fi.fenravo.kit.sanomakit_fue_v2.model.CarouselPage;
import fi.fenravo.kit.sanomakit_fue_v2.model.ColorCode;
import fi.fenravo.kit.sanomakit_fue_v2.model.Divider;
import fi.fenravo.kit.sanomakit_fue_v2.model.Padding;
import fi.fenravo.kit.sanomakit_fue_v2.model.Text;
import fi.fenravo.kit.sanomakit_fue_v2.screen.FragmentedFueScreen;
import fi.fenravo.kit.sanomakit_fue_v2.utils.FileUtils;
import fi.fenravo.kit.sanomakit_fue_v2.view.FueButton;
import fi.fenravo.kit.sanomakit_fue_v2.view.FueTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Acts as the click listener for all three buttons, so onClick tells them apart by view identity.
 */
public class FueContentFragment extends Fragment implements View.OnClickListener {

    /**
     * Taken from getActivity() in onCreate, so the hosting activity must be a FragmentedFueScreen
     * or the cast throws; every host call is guarded against null.
     */
    @Nullable
    private FragmentedFueScreen fragmentedFueScreen;
    private ImageView mImage;
    private CirclePageIndicator mUpperPageIndicator;
    private ViewPager mViewPager;
    private CirclePageIndicator mLowerPageIndicator;
    private FueButton mActionButton;
    private FueTextView mLeftButton;
    private FueTextView mRightButton;
    private View mButtonContainer;
    private View mButtonDivider;
    private FueTextView mTitle;
    private FueTextView mSubtitle;
    /**
     * Saved under "fueScreenType" and restored from a bundle; when still empty, fillUIWithData
     * fills it from the host, and it selects which animations run.
     */
    private String screenType;
    /**
     * Passed to the host's continueAfterTime or closeAfterTime, so the reverse animations play
     * when that timer fires.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            applyHideAnimations();
        }
    };
    /**
     * Created in onViewCreated and set back to null in onDestroyView, so carousel paging requests
     * after the view is gone do nothing.
     */
    @Nullable
    private Handler mPagerHandler;
    /**
     * Moves the carousel one page forward with a smooth scroll, wrapping to page 0 after the last
     * page; with fewer than two pages it does nothing.
     */
    private final Runnable mPagerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mViewPager == null || mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() < 2) {
                return;
            }
            int newIndex = mViewPager.getCurrentItem() + 1;
            if (newIndex >= mViewPager.getAdapter().getCount()) {
                newIndex = 0;
            }
            mViewPager.setCurrentItem(newIndex, true);
            if (mPagerHandler == null) {
                return;
            }
            mPagerHandler.removeCallbacks(mPagerRunnable);
        }
    };
    /**
     * Becomes true once the last carousel page has been selected and is never reset for this
     * fragment instance, which stops canSwipeDescription for good.
     */
    private boolean isContentEndReached = false;

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        fragmentedFueScreen = (FragmentedFueScreen) getActivity();
        restoreState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The screen type is written only while a host is attached.
        if (fragmentedFueScreen != null) {
            outState.putString("fueScreenType", screenType);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Also applied in onCreate, so screenType is restored both before the views are built and
        // again once view state comes back.
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }

        screenType = savedInstanceState.getString("fueScreenType");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2_fragment_base_content, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must exist before fillUIWithData, because carousel setup and paging only run their
        // handler steps when it is non-null.
        mPagerHandler = new Handler();
        initializeViews(view);
        fillUIWithData();

        if (fragmentedFueScreen != null && fragmentedFueScreen.isSkipPage()) {
            fragmentedFueScreen.hideSkipPageAfterTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BaseScreenData baseScreenData = fragmentedFueScreen != null ? fragmentedFueScreen.getBaseScreenDataByScreenType() : null;
        if (baseScreenData == null) {
            return;
        }
        setBackgroundColor(baseScreenData);
    }


    /**
     * Looks up every view by id; the layout must contain all of them, since the three buttons get
     * listeners at once and would throw on a missing id.
     */
    private void initializeViews(View view) {
        mTitle = (FueTextView) view.findViewById(R.id.title);
        mSubtitle = (FueTextView) view.findViewById(R.id.subtitle);
        mImage = (ImageView) view.findViewById(R.id.image);
        mUpperPageIndicator = (CirclePageIndicator) view.findViewById(R.id.upper_pagerIndicator);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mLowerPageIndicator = (CirclePageIndicator) view.findViewById(R.id.lower_pagerIndicator);
        mButtonContainer = view.findViewById(R.id.button_container);
        mButtonDivider = view.findViewById(R.id.button_separator);
        mActionButton = (FueButton) view.findViewById(R.id.actionButton);
        mLeftButton = (FueTextView) view.findViewById(R.id.leftButton);
        mRightButton = (FueTextView) view.findViewById(R.id.rightButton);

        mActionButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
    }

    /**
     * Closes the host activity when there is no data for this screen. Past that check the host is
     * known to be non-null, because the data can only come from it.
     */
    private void fillUIWithData() {
        BaseScreenData baseScreenData = fragmentedFueScreen != null ?
                fragmentedFueScreen.getBaseScreenDataByScreenType() : null;
        if (baseScreenData == null) {
            if (fragmentedFueScreen != null) {
                fragmentedFueScreen.finish();
            }
            return;
        }

        // A screen type restored from saved state takes priority over the host's current value.
        if (TextUtils.isEmpty(screenType)) {
            screenType = fragmentedFueScreen.getScreenType();
        }
        setText(mTitle, baseScreenData.getTitle());
        setText(mSubtitle, baseScreenData.getSubtitle());
        setBackgroundColor(baseScreenData);
        loadImageAndBackground(baseScreenData);
        // The carousel is built before the buttons; the order of the later steps matters only for
        // animations, which start after all views are filled.
        createCarouselContent(baseScreenData.getCarousel(), baseScreenData.getCarouselIndicatorType());
        setButtons(baseScreenData);
        if (!fragmentedFueScreen.isSkipPage() && baseScreenData.isAnimateViews()) {
            applyAnimations(screenType, false);
        }
        // A nonzero continue delay wins over a close delay, and both receive the hide-animation
        // runnable.
        if (baseScreenData.getContinueAfter() != 0) {
            fragmentedFueScreen.continueAfterTime(baseScreenData.getContinueAfter(), animationRunnable);
        } else if (baseScreenData.getCloseAfter() != 0) {
            fragmentedFueScreen.closeAfterTime(baseScreenData.getCloseAfter(), animationRunnable);
        }
    }

    private void setButtons(BaseScreenData baseScreenData) {
        // The stored height is in dp; for example 56 dp on a display of density 3.0 becomes 168
        // px, while 0 keeps the layout's own height.
        if (baseScreenData.getButtonContainerHeight() != 0) {
            //measuring exact height in DP
            ViewGroup.LayoutParams layoutParams = mButtonContainer.getLayoutParams();
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, baseScreenData.getButtonContainerHeight(), getResources().getDisplayMetrics());
            mButtonContainer.setLayoutParams(layoutParams);
        }
        boolean actionButton = setButton(mActionButton, baseScreenData.getActionButton());
        boolean leftButton = setButton(mLeftButton, baseScreenData.getLeftButton());
        boolean rightButton = setButton(mRightButton, baseScreenData.getRightButton());
        // The action button alone is enough to show the container, but the divider needs a left or
        // right button.
        boolean haveAtLeastOneButton = actionButton || leftButton || rightButton;
        boolean haveLeftOrRightButtons = leftButton || rightButton;

        setButtonDividerStyle(baseScreenData.getButtonDivider(), haveLeftOrRightButtons);
        mButtonContainer.setVisibility(haveAtLeastOneButton ? View.VISIBLE : View.GONE);
    }

    private void setButtonDividerStyle(Divider divider, boolean haveLeftOrRightButtons) {
        // A hidden divider is INVISIBLE rather than GONE, so it still takes up its space in the
        // layout.
        int visibility = haveLeftOrRightButtons && divider != null ? View.VISIBLE : View.INVISIBLE;
        mButtonDivider.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            return;
        }

        // A named drawable resource wins over a colour; when neither resolves, the divider keeps
        // its existing background.
        int dividerAsset = FileUtils.getResourceByName(mButtonDivider.getContext(), divider.getAsset());
        if (dividerAsset != 0) {
            mButtonDivider.setBackgroundResource(dividerAsset);
        } else if (divider.getColor() != null) {
            mButtonDivider.setBackgroundColor(divider.getColor().toInt());
        }
        // Height and margins are given in dp and converted to pixels; a size of 0 gives a
        // zero-height divider.
        mButtonDivider.getLayoutParams().height = getPixelFromDPI(divider.getSize());
        if (divider.getMargin() != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mButtonDivider.getLayoutParams();
            params.setMargins(
                    getPixelFromDPI(divider.getMargin().getLeft()),
                    getPixelFromDPI(divider.getMargin().getTop()),
                    getPixelFromDPI(divider.getMargin().getRight()),
                    getPixelFromDPI(divider.getMargin().getBottom()));
        }
    }

    /**
     * Converts a dp value to whole pixels using the screen density, truncating the fraction; 0
     * short-cuts to 0.
     */
    private int getPixelFromDPI(int dpi) {
        return (dpi == 0) ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpi, getResources().getDisplayMetrics());
    }

    private void setText(FueTextView textView, Text textData) {
        // A null Text or an empty value hides the view with GONE and leaves its old text, font and
        // padding untouched.
        boolean isTextAvailable = textData != null && !TextUtils.isEmpty(textData.getValue());
        textView.setVisibility(isTextAvailable ? View.VISIBLE : View.GONE);
        if (!isTextAvailable) {
            return;
        }

        textView.setText(textData.getValue());
        textView.setFontStyle(textData.getFontStyle());
        textView.setPadding(textData.getPadding());
    }


    /**
     * Returns whether the button is shown; a text-view button without data is GONE, so it leaves
     * no gap.
     */
    private boolean setButton(FueTextView button, Button buttonData) {
        boolean isButtonVisible = buttonData != null;
        button.setVisibility(isButtonVisible ? View.VISIBLE : View.GONE);
        if (!isButtonVisible) {
            return false;
        }

        button.setText(buttonData.getTitle());
        applyStyleForButton(button, buttonData);
        return true;
    }
    /**
     * Without data the FueButton is only INVISIBLE, so its space is kept; the boolean result still
     * counts it as absent.
     */
    private boolean setButton(FueButton button, Button buttonData) {
        boolean isButtonVisible = buttonData != null;
        button.setVisibility(isButtonVisible ? View.VISIBLE : View.INVISIBLE);
        if (!isButtonVisible) {
            return false;
        }

        button.setText(buttonData.getTitle());
        applyStyleForButton(button, buttonData);
        return true;
    }

    /**
     * Works only once the root view exists; a null colour clears the background with resource 0
     * instead of keeping an old colour.
     */
    private void setBackgroundColor(BaseScreenData baseScreenData) {
        View view = getView();
        if (view == null) {
            return;
        }
        if (baseScreenData.getBackgroundColor() != null) {
            view.setBackgroundColor(baseScreenData.getBackgroundColor().toInt());
        } else {
            view.setBackgroundResource(0);
        }

    }

    /**
     * Indicator type defaults to TOP. Visibility is always updated, even without pages, so the
     * pager and indicators are hidden in that case.
     */
    private void createCarouselContent(List<CarouselPage> carouselPageList, CarouselIndicatorType indicatorType) {
        boolean hasCarouselPages = carouselPageList != null && !carouselPageList.isEmpty();
        if (indicatorType == null) {
            indicatorType = CarouselIndicatorType.TOP;
        }
        List<CarouselPage> updatedList = ensureCarouselContent(carouselPageList);
        updateVisibility(hasCarouselPages, indicatorType, updatedList);
        if (!hasCarouselPages) {
            return;
        }
        updateWithData(updatedList, indicatorType);
    }

    private void updateVisibility(boolean hasCarouselPages, CarouselIndicatorType indicatorType, List<CarouselPage> updatedList) {
        // The count used here is taken after body splitting, so one long page that is split into
        // several still gets an indicator.
        mUpperPageIndicator.setVisibility(hasCarouselPages && indicatorType == CarouselIndicatorType.TOP && updatedList.size() > 1 ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(hasCarouselPages ? View.VISIBLE : View.GONE);

        if (mViewPager.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            // The pager takes double layout weight when the first page carries an extra button or
            // message.
            boolean isHavingActionButton = hasCarouselPages && (updatedList.get(0).getExtraButton() != null || updatedList.get(0).getExtraMessage() != null);
            ((LinearLayout.LayoutParams) mViewPager.getLayoutParams()).weight = isHavingActionButton ? 2 : 1;
        }
        mLowerPageIndicator.setVisibility(hasCarouselPages && indicatorType == CarouselIndicatorType.BOTTOM && updatedList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void updateWithData(List<CarouselPage> carouselPages, CarouselIndicatorType indicatorType) {
        // The adapter receives the split page list, so pages, indicator dots and the end-reached
        // check all use the same count.
        mViewPager.setAdapter(new CarouselPagerAdapter(getChildFragmentManager(),
                carouselPages));
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSelectedPage(position);
            }
        });
        // Only the indicator matching the chosen position is attached to the pager.
        if (indicatorType == CarouselIndicatorType.BOTTOM) {
            mLowerPageIndicator.setViewPager(mViewPager);
        }
        if (indicatorType == CarouselIndicatorType.TOP) {
            mUpperPageIndicator.setViewPager(mViewPager);
        }
        if (mPagerHandler == null) {
            return;
        }
        mPagerHandler.removeCallbacks(mPagerRunnable);
    }

    /**
     * Each page selection, whether by swipe or by the runnable, cancels any pending auto-advance
     * and marks the end once the final index, count minus one, is shown.
     */
    private void updateSelectedPage(int position) {
        if (mPagerHandler == null) {
            return;
        }
        mPagerHandler.removeCallbacks(mPagerRunnable);
        if (!isContentEndReached &&
                position == mViewPager.getAdapter().getCount() - 1) {
            isContentEndReached = true;
        }
    }

    /**
     * Returns a new list when there are pages and otherwise the input itself, so null or empty
     * passes through unchanged.
     */
    private List<CarouselPage> ensureCarouselContent(List<CarouselPage> carouselPageList) {
        if (carouselPageList != null && !carouselPageList.isEmpty()) {
            List<CarouselPage> newList = new ArrayList<>();
            for (CarouselPage carouselPage : carouselPageList) {
                splitCarouselItemIfNecessary(carouselPage, newList);
            }
            return newList;
        }
        return carouselPageList;
    }

    private void splitCarouselItemIfNecessary(CarouselPage carouselPage, List<CarouselPage> newCarouselPages) {
        // Pages without body text, including null entries, are copied as they are.
        if (carouselPage == null || carouselPage.getBody() == null || TextUtils.isEmpty(carouselPage.getBody().getText())) {
            newCarouselPages.add(carouselPage);
            return;
        }

        String content = carouselPage.getBody().getText();

        // A limit of 0 disables splitting, and text no longer than the limit stays on a single
        // page.
        int maxLength = getDescriptionLengthLimit();
        if (maxLength == 0 || content.length() <= maxLength) {
            newCarouselPages.add(carouselPage);
            return;
        }

        splitCarouselItem(carouselPage, maxLength, newCarouselPages);

    }

    private int getDescriptionLengthLimit() {
        int result = getResources().getInteger(R.integer.carousel_content_length);
        // When the configured integer equals -8, the value of the separate default resource is
        // used.
        return result == -8 ? getResources().getInteger(R.integer.carousel_content_length_default) : result;
    }

    /**
     * Packs words greedily, each counted with one trailing space. With a limit of 10, "aaa bbb ccc
     * dddd" grows to 4 and 8, "ccc" would make 11, so "aaa bbb" is emitted; then "ccc dddd"
     * reaches 9 and is emitted at the end.
     */
    private void splitCarouselItem(CarouselPage carouselPage, int maxLength, List<CarouselPage> newCarouselPages) {
        String content = carouselPage.getBody().getText();
        // Only single spaces are delimiters, so newlines and tabs stay inside tokens, and runs of
        // spaces collapse to one.
        StringTokenizer stk = new StringTokenizer(content, " ");
        StringBuilder stringBuilder = new StringBuilder(content.length());

        int currentLength = 0;
        while (stk.hasMoreTokens()) {
            String token = stk.nextToken();

            // The currentLength check puts a word longer than the limit on a page of its own
            // instead of emitting an empty page.
            if (currentLength > 0 && (token.length() + currentLength) > maxLength) {
                addNewCarouselPage(stringBuilder.toString().trim(), carouselPage, newCarouselPages);
                stringBuilder.delete(0, stringBuilder.toString().length());
                currentLength = 0;
            }

            stringBuilder.append(token);
            stringBuilder.append(" ");
            currentLength += +token.length() + 1; // one is for the space appended.

        }

        // The last chunk is emitted after the loop, unless the text contained nothing but spaces.
        String newCarouselPage = stringBuilder.toString().trim();
        if (!TextUtils.isEmpty(newCarouselPage)) {
            addNewCarouselPage(newCarouselPage, carouselPage, newCarouselPages);
        }
    }

    private void addNewCarouselPage(String newCarouselPage, CarouselPage carouselPage, List<CarouselPage> newCarouselPages) {
        // Each piece is a copy made by createNew, with only the body text replaced, so the other
        // page fields are repeated on every split page.
        CarouselPage newPage = carouselPage.createNew();
        newPage.getBody().setText(newCarouselPage);
        newCarouselPages.add(newPage);
    }


    /**
     * Called by the host to advance the carousel. It returns false when there is no pager, no
     * pages, no handler or the end has already been reached; otherwise it posts one advance if a
     * next page exists. With 3 pages and item 1 shown, 2 < 3, so it posts and returns true.
     */
    public boolean canSwipeDescription() {
        if (mPagerHandler == null || mViewPager == null || mViewPager.getAdapter() == null || mViewPager.getAdapter().getCount() == 0 || isContentEndReached) {
            return false;
        }

        boolean isCanSwipe = mViewPager.getCurrentItem() + 1 < mViewPager.getAdapter().getCount();
        if (isCanSwipe) {
            mPagerHandler.post(mPagerRunnable);
        }
        return isCanSwipe;
    }

    private void loadImageAndBackground(BaseScreenData baseScreenData) {
        if (baseScreenData == null) {
            return;
        }
        // The background image view belongs to the host activity, not to this fragment's layout.
        ImageView mBackgroundImage = fragmentedFueScreen != null ?
                fragmentedFueScreen.getBackgroundImage() : null;
        if (mBackgroundImage != null) {
            // A name that does not resolve gives id 0, which clears and hides the host background
            // image.
            int background = FileUtils.getResourceByName(fragmentedFueScreen, baseScreenData.getBackgroundAsset());
            mBackgroundImage.setImageResource(background);
            mBackgroundImage.setVisibility(background != 0 ? View.VISIBLE : View.GONE);
        }

        if (mImage != null) {
            loadImage(baseScreenData);
        }

        if (mButtonContainer != null) {
            // A button background drawable wins over the colour; when neither is set, the
            // container keeps the background from the layout.
            int buttonBackground = FileUtils.getResourceByName(fragmentedFueScreen, baseScreenData.getButtonBackgroundAsset());
            if (buttonBackground != 0) {
                mButtonContainer.setBackgroundResource(buttonBackground);
            } else if (baseScreenData.getButtonBackgroundColor() != null) {
                ColorCode backgroundColor = baseScreenData.getButtonBackgroundColor();
                mButtonContainer.setBackgroundColor(backgroundColor.toInt());
            }
        }
    }

    private void loadImage(BaseScreenData baseScreenData) {
        if (baseScreenData == null || baseScreenData.getImage() == null) {
            mImage.setVisibility(View.GONE);
            return;
        }

        // The image name is resolved as a resource; id 0 hides the view, but weight, alignment and
        // margin are still applied.
        int imageId = FileUtils.getResourceByName(fragmentedFueScreen, baseScreenData.getImage().getName());

        mImage.setImageResource(imageId);
        mImage.setVisibility(imageId != 0 ? View.VISIBLE : View.GONE);

        ((LinearLayout.LayoutParams) mImage.getLayoutParams()).weight = baseScreenData.getImage().getWeight();
        if (baseScreenData.getImage().getAlignment() != null) {
            // The alignment sets the gravity of the image's parent, which only happens when that
            // parent is a LinearLayout.
            ViewParent linearLayout = mImage.getParent();
            if (linearLayout != null && linearLayout instanceof LinearLayout) {
                ((LinearLayout) linearLayout).setGravity(baseScreenData.getImage().getAlignment().getGravity());
            }
        }

        if (baseScreenData.getImage().getMargin() != null) {
            Padding margin = baseScreenData.getImage().getMargin();

            // An early return here leaves the margins as they were, and it is the last step of
            // this method.
            if (mImage.getLayoutParams() == null || !(mImage.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                return;
            }

            ((LinearLayout.LayoutParams) mImage.getLayoutParams()).setMargins(
                    getDpiFromPixel(margin.getLeft()),
                    getDpiFromPixel(margin.getTop()),
                    getDpiFromPixel(margin.getRight()),
                    getDpiFromPixel(margin.getBottom())
            );
        }
    }

    /**
     * Treats its argument as dp and returns pixels, the same conversion as getPixelFromDPI.
     */
    private int getDpiFromPixel(int pixel) {
        return (pixel == 0) ? 0 : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixel, getResources().getDisplayMetrics());
    }

    /**
     * Applies font, border, button style, padding and margin to the action button; null view or
     * data makes this a no-op.
     */
    protected void applyStyleForButton(FueButton button, Button buttonData) {
        if (button == null || buttonData == null) {
            return;
        }
        button.setFontStyle(buttonData.getFontStyle());
        button.setBorderStyle(buttonData.getBorderStyle());
        button.setButtonStyle(buttonData.getButtonStyle());
        button.setPadding(buttonData.getPadding());
        button.setMargin(buttonData.getMargin());
    }

    /**
     * Text-view buttons take padding and the remaining styling through applyStyle with the whole
     * Button data, not through separate setters.
     */
    protected void applyStyleForButton(FueTextView button, Button buttonData) {
        if (button == null || buttonData == null) {
            return;
        }
        button.setFontStyle(buttonData.getFontStyle());
        button.setBorderStyle(buttonData.getBorderStyle());
        button.setButtonStyle(buttonData.getButtonStyle());
        button.applyStyle(buttonData);
    }

    /**
     * Starts animations in four staggered steps. With delay d and interval i: the image at d, the
     * indicators and pager at d+i, the button container at d+2i, and the three buttons at d+3i.
     * isReverse chooses the hide timings and animations.
     */
    private void applyAnimations(String registerType, boolean isReverse) {
        if (fragmentedFueScreen == null) {
            return;
        }
        long animationStartDelay = fragmentedFueScreen.getAnimationDelay(registerType, isReverse);
        long animationStartInterval = fragmentedFueScreen.getAnimationInterval(registerType, isReverse);

        runAnimation(registerType, mImage, animationStartDelay, isReverse);
        animationStartDelay = animationStartDelay + animationStartInterval;
        runAnimation(registerType, mUpperPageIndicator, animationStartDelay, isReverse);
        runAnimation(registerType, mViewPager, animationStartDelay, isReverse);
        runAnimation(registerType, mLowerPageIndicator, animationStartDelay, isReverse);
        animationStartDelay = animationStartDelay + animationStartInterval;
        runAnimation(registerType, mButtonContainer, animationStartDelay, isReverse);
        animationStartDelay = animationStartDelay + animationStartInterval;
        runAnimation(registerType, mActionButton, animationStartDelay, isReverse);
        runAnimation(registerType, mLeftButton, animationStartDelay, isReverse);
        runAnimation(registerType, mRightButton, animationStartDelay, isReverse);
    }

    /**
     * Views that were never bound are skipped, so a missing view does not stop the rest of the
     * sequence.
     */
    private void runAnimation(String screenType, View view, long startDelay, boolean isReverse) {
        if (fragmentedFueScreen == null || view == null) {
            return;
        }
        fragmentedFueScreen.applyAnimationForView(screenType, view, startDelay, isReverse);
    }

    /**
     * Runs when the host's continue or close timer fires, with the saved screen type.
     */
    private void applyHideAnimations() {
        applyAnimations(screenType, true);
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending page advance before the views go away; clearing the handler turns
        // later canSwipeDescription calls into no-ops.
        if (mPagerHandler != null) {
            mPagerHandler.removeCallbacks(mPagerRunnable);
            mPagerHandler = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {

        if (fragmentedFueScreen == null) {
            return;
        }

        // Each button maps to one host callback, so a click triggers at most one of these calls.
        if (view == mActionButton) {
            fragmentedFueScreen.onActionButtonClicked(view);
        }

        if (view == mLeftButton) {
            fragmentedFueScreen.onLeftButtonClicked(view);
        }

        if (view == mRightButton) {
            fragmentedFueScreen.onRightButtonClicked(view);
        }

    }
}
