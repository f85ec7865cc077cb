/*
 * A fragment that shows one item, fed either by an item pushed in through setItemData or by an
 * asynchronous fetch started in loadItem. Both paths store the item in the item field and call
 * updateUI, which fills the basic fields every time and fills the header and tabs only while
 * isDetailsLoaded is true. updateUI does nothing until onCreateView has run, so onCreateView
 * replays any item that was already set. A top ad banner whose slot name comes from the item's
 * category, a share, browser, reload and login menu, and a one-shot item-loaded listener sit on
 * that same item state.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.appnexus.opensdk.AdSize;
import com.appnexus.opensdk.AdView;
import com.appnexus.opensdk.AppEventListener;
import com.appnexus.opensdk.ResultCode;
import com.devspark.appmsg.AppMsg;

import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ServerConfigManager;
import fi.fenravo.huutonet.TutorialManager;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.analytics.Analytics;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.login.LoginDialog;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.CustomSKAdView;
import fi.fenravo.huutonet.ui.Stickiness;
import fi.fenravo.huutonet.ui.actionbar.ShareActionItem;
import fi.fenravo.huutonet.ui.component.ObservedScrollView;
import fi.fenravo.huutonet.ui.component.TabButton;
import fi.fenravo.huutonet.ui.component.TabGroup;
import fi.fenravo.huutonet.utils.DateUtils;
import fi.fenravo.huutonet.utils.IntentUtils;
import fi.fenravo.huutonet.utils.SimpleAdListener;
import fi.fenravo.kit.sanomakit_advertisement.SKAdException;
import fi.fenravo.kit.sanomakit_advertisement.providers.SKAdProviderAppNexus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Receives pushed items through setItemData from ItemDataObserver and pulls items itself through
 * loadItem; both paths end in updateUI.
 */
public class ItemFragment extends Fragment implements ItemDataObserver {
    private static final String LOG_TAG = "ItemFragment";
    private static final int MAX_VIEWS_OF_TUTORIAL = 3;
    private static final String KEY_VIEW_COUNTER = "item_view_counts";
    /**
     * Current item, or null until setItemData or a fetch result supplies one; read at click time
     * by sharing and by the tab analytics.
     */
    protected Item item;
    /**
     * Id used by reload, login and the browser link; loadItem sets it before the fetch returns, so
     * it can name an item that is not yet in the item field.
     */
    protected int itemId;
    /**
     * Gates the header and tab sections in updateUI; showLoadingState clears it and
     * updateUIWithDetails sets it.
     */
    protected boolean isDetailsLoaded;
    /**
     * Set in onCreateView before the first updateUI; until then updateUI returns at once, because
     * the view fields are still null.
     */
    protected boolean isViewCreated;
    /**
     * Derived in setItemData from the publishing status; when true, pictures, tab buttons, header
     * and summary are made non-interactive.
     */
    protected boolean isPreview;
    protected ShareActionItem shareActionItem;

    private OnItemLoadedListener itemLoadListener;
    private AppMsg appMsg;
    /**
     * Only read by updateUI, so a change shows on the next update rather than at once.
     */
    private boolean shouldShowSwipeHint;
    /**
     * Holds at most one pending fetch; loadItem unsubscribes the old one first, so a late result
     * for an earlier id cannot overwrite a newer one.
     */
    private Subscription itemSubscription;
    /**
     * Checked by ItemObserver so that results arriving after onDestroy do not touch views that are
     * being torn down.
     */
    protected boolean onDestroyCalled;
    private View loading;
    private ObservedScrollView scrollView;
    private CustomSKAdView bannerView;
    private TextView infoNotification;
    private TextView swipeHint;
    private RemainingTime remainingTimeNotification;
    private View remainingTimeContainer;
    private ViewGroup contentContainer;
    private ItemPictureSection pictureSection;
    private TextView title;
    private TextView subCategory;
    private WinNotificationSection winNotification;
    private BidNotificationSection bidNotification;
    private ItemHeaderSection headerSection;
    private ItemSummaryTab summaryTab;
    private ItemQuestionsTab questionsTab;
    private ItemBidsTab bidsTab;
    private View stickyTabs;
    private View stickyPlaceholder;
    private TabButton tabButtonSummary;
    private TabButton tabButtonQuestions;
    private TabButton tabButtonBids;
    private TabGroup tabGroup;
    /**
     * Replaced on every detailed update; the previous instance is destroyed before a new one is
     * built.
     */
    private Stickiness tabsStickiness;
    private LoginDialog loginDialog;
    private ViewGroup root;

    public static ItemFragment newInstance() {
        return new ItemFragment();
    }

    public ItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; kept in a field so onDestroyView can strip its children.
        root = (ViewGroup) inflater.inflate(R.layout.fragment_item, container, false);

        log(LOG_TAG, "onCreateView item with id: " + itemId);
        scrollView = (ObservedScrollView) root.findViewById(R.id.scroll_view);
        contentContainer = (ViewGroup) root.findViewById(R.id.content_container);
        bannerView = (CustomSKAdView) root.findViewById(R.id.ad_view);
        swipeHint = (TextView) root.findViewById(R.id.swipe_hint);
        infoNotification = (TextView) root.findViewById(R.id.info_notification);
        remainingTimeNotification = (RemainingTime) root.findViewById(R.id.remaining_time_notification);
        remainingTimeContainer = root.findViewById(R.id.remaining_time_container);
        winNotification = (WinNotificationSection) root.findViewById(R.id.win_notification);
        // The win notification and the header get the scroll view, so they can work with the
        // scroll position.
        winNotification.setParentScrollView(scrollView);
        bidNotification = (BidNotificationSection) root.findViewById(R.id.bid_notification);
        pictureSection = (ItemPictureSection) root.findViewById(R.id.picture_section);
        title = (TextView) root.findViewById(R.id.title);
        subCategory = (TextView) root.findViewById(R.id.sub_category);
        loading = root.findViewById(R.id.loading);
        headerSection = (ItemHeaderSection) root.findViewById(R.id.header_section);
        headerSection.setParentScrollView(scrollView);
        summaryTab = (ItemSummaryTab) root.findViewById(R.id.summary_tab);
        questionsTab = (ItemQuestionsTab) root.findViewById(R.id.questions_tab);
        bidsTab = (ItemBidsTab) root.findViewById(R.id.bids_tab);
        stickyTabs = root.findViewById(R.id.sticky_tabs);
        stickyPlaceholder = root.findViewById(R.id.sticky_placeholder);
        tabButtonSummary = (TabButton) root.findViewById(R.id.tab_button_summary);
        tabButtonQuestions = (TabButton) root.findViewById(R.id.tab_button_questions);
        tabButtonBids = (TabButton) root.findViewById(R.id.tab_button_bids);

        scrollView.setContainsTabGroup(true);

        // Must be set before updateUI below, or that call would return without filling anything.
        isViewCreated = true;
        initializeAd();
        // showLoadingState clears isDetailsLoaded, so the updateUI that follows fills only the
        // basic fields even for a full item; the detailed sections wait for a later setItemData or
        // fetch result.
        showLoadingState();
        updateUI(item);
        // Registered once per created view; each listener reads the item field when the click
        // happens, not when it is registered.
        setupAnalyticsForTabs();

        return root;
    }

    /**
     * Builds the ad slot from the item's category and asks for a banner, or hides the banner when
     * no slot name can be found. Title is preferred over name whenever it is non-empty. At depth 0
     * the main category is looked up by that name; at depth 1 the category itself is used. Deeper
     * categories walk up through parent until depth 1, so a depth-3 category ends with its depth-1
     * ancestor. Returns at once while no item has been set, and setItemData calls it again.
     */
    private void initializeAd() {
        if (bannerView == null || item == null) return;

        try {
            String adSlotSuffix = "";
            // The server configuration's copy of the category is tried first, and the item's own
            // category object is the fallback when the lookup finds nothing.
            Category category = item.category == null ? null : ServerConfigManager.getInstance().getCategories().findCagetoryById(item.category.id);
            if (category == null) {
                category = item.category;
            }
            if (category != null) {
                if (category.depth == 0) {
                    String categoryName = !TextUtils.isEmpty(category.title) ? category.title : category.name;
                    Category topLevelCategory = ServerConfigManager.getInstance().getCategories().findMainCategoryForCategoryName(categoryName);
                    if (topLevelCategory != null) {
                        adSlotSuffix = !TextUtils.isEmpty(topLevelCategory.title) ? topLevelCategory.title : topLevelCategory.name;
                    }
                } else if (category.depth == 1) {
                    adSlotSuffix = !TextUtils.isEmpty(category.title) ? category.title : category.name;
                } else {
                    // Each step moves one level up and overwrites the suffix, so the last value
                    // kept is that of the depth-1 ancestor.
                    while (category.depth > 1) {
                        category = category.parent;
                        adSlotSuffix = !TextUtils.isEmpty(category.title) ? category.title : category.name;
                    }
                }
            }
            // An empty suffix means no slot can be named, so no ad is requested at all.
            if (TextUtils.isEmpty(adSlotSuffix)) {
                bannerView.setVisibility(View.GONE);
            } else {
                // Format the ad slot parameter
                adSlotSuffix = adSlotSuffix.toLowerCase(Locale.getDefault()).replace(" ", "-").replace("ä", "a").replace("å", "a").replace("ö", "o");
                // Example: suffix "Home Garden" becomes "home-garden", giving
                // "huuto-net_home-garden_apptop"; only spaces and the three letters replaced above
                // are changed.
                String adSlotName = String.format("huuto-net_%s_apptop", adSlotSuffix);

                // A single custom key-value pair is sent with each request.
                List<Pair<String, String>> keyValuePairs = new ArrayList<>();
                keyValuePairs.add(new Pair<String, String>("apptestmode", "false"));
                // Two minutes becomes 120000 ms for the auto-refresh interval; four ad sizes are
                // accepted, and the listeners below show the banner on a load and hide it on a
                // failed request.
                bannerView.loadAdWithAdProvider(new SKAdProviderAppNexus(7458, adSlotName)
                        .setEnableCustomMacro(true)
                        .setLocationDecimalDigitsNumber(3)
                        .setAutoRefreshInterval((int) TimeUnit.MINUTES.toMillis(2))
                        .setCustomKeyValues(keyValuePairs)
                        .setTargetingMode(SKAdProviderAppNexus.TargetingMode.SEGMENT_TARGETING)
                        .setAdSizes(new ArrayList<AdSize>() {
                            {
                                add(new AdSize(300, 300));
                                add(new AdSize(300, 250));
                                add(new AdSize(320, 320));
                                add(new AdSize(320, 250));
                            }
                        })
                        .setAdListener(new SimpleAdListener() {
                            @Override
                            public void onAdLoaded(AdView adView) {
                                bannerView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdRequestFailed(AdView banner, ResultCode errorCode) {
                                bannerView.setVisibility(View.GONE);
                            }
                        })
                        .setUseKrux(true)
                        .setAppEventListener(new AppEventListener() {
                            @Override
                            public void onAppEvent(AdView adView, String s, String data) {
                                // Creative-sent events: one switches the first WebView child of
                                // the ad to a software layer, one hides the banner, and any other
                                // name is only logged with its data.
                                if ("disablehwacceleration".equals(s)) {
                                    for (int i = 0; i < adView.getChildCount(); i++) {
                                        View childAt = adView.getChildAt(i);
                                        if (childAt instanceof WebView) {
                                            adView.getChildAt(i).setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                                            break;
                                        }
                                    }
                                } else if ("hideplacement".equals(s)) {
                                    bannerView.setVisibility(View.GONE);
                                } else {
                                    Log.w(LOG_TAG, "Unknown app event: " + s + " " + data);
                                }
                            }
                        })
                );
            }
        } catch (SKAdException e) {
            // On failure the banner keeps whatever visibility it already had; the exception is
            // printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner and hides the info, remaining time, header, sticky tabs and all three tab
     * contents. Title, pictures, swipe hint and the win and bid notifications are left as they
     * are. Clearing isDetailsLoaded keeps updateUI from filling the detailed sections until
     * updateUIWithDetails runs.
     */
    private void showLoadingState() {
        loading.setVisibility(View.VISIBLE);
        infoNotification.setVisibility(View.GONE);
        remainingTimeContainer.setVisibility(View.GONE);
        headerSection.setVisibility(View.GONE);
        stickyTabs.setVisibility(View.GONE);
        stickyPlaceholder.setVisibility(View.GONE);
        summaryTab.setVisibility(View.GONE);
        questionsTab.setVisibility(View.GONE);
        bidsTab.setVisibility(View.GONE);

        isDetailsLoaded = false;
    }

    /**
     * Can only turn the flag on; the hint appears on the next updateUI, and cancelSwipeHint is
     * what turns it off.
     */
    public void showSwipeHintIfNecessary(Context context) {
        boolean shouldShow = TutorialManager.showHintSwipeItem(context, null);
        if (shouldShow) {
            shouldShowSwipeHint = true;
        }
    }

    /**
     * Lets TutorialManager handle the hint view and clears the flag, so later updates keep the
     * hint hidden.
     */
    public void cancelSwipeHint(Context context) {
        TutorialManager.cancelHintSwipeItem(context, swipeHint);
        shouldShowSwipeHint = false;
    }

    public Item getItem() {
        return item;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the lifecycle to the banner and resumes the header and summary animations that
        // onPause stops.
        bannerView.onActivityResume();
        headerSection.resumeAnimations();
        summaryTab.resumeAnimations();
    }

    @Override
    public void onPause() {
        super.onPause();
        bannerView.onActivityPause();
        headerSection.pauseAnimations();
        summaryTab.pauseAnimations();
    }

    @Override
    public void onDestroy() {
        // Set first, so fetch callbacks that run during or after teardown return without touching
        // views.
        onDestroyCalled = true;
        if (bannerView != null) {
            bannerView.onActivityDestroy();
            bannerView.destroy();
        }
        // Stops a fetch still in flight, so its observer is not called later.
        if (itemSubscription != null) {
            itemSubscription.unsubscribe();
        }
        // Empties the content container and drops the reference; later code here does not read
        // this field again.
        if (contentContainer != null) {
            contentContainer.removeAllViews();
            contentContainer = null;
        }
        if (tabsStickiness != null) {
            tabsStickiness.destroy();
        }
        // Drops the sign-in listener, so a dialog that outlives the fragment cannot call loadItem
        // on it.
        if (loginDialog != null) {
            loginDialog.setOnSignInListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Removes the root's children and nulls the field; any exception during removal is
        // swallowed so super.onDestroyView always runs.
        if (root != null) {
            try {
                root.removeAllViews();
            } catch (Exception e) {
                // ignore
            }
            root = null;
        }

        super.onDestroyView();
    }

    /**
     * Cancels the sticky error message left by a failed fetch; exceptions from cancel are printed
     * and swallowed.
     */
    public void clearErrorMessages() {
        try {
            if (appMsg != null) {
                appMsg.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item must not be null, since its id is read at once. Any sticky error is cancelled
     * before the new data is shown. Each call runs initializeAd again, so an ad is requested again
     * whenever a slot name can be built.
     */
    @Override
    public void setItemData(Item item) {
        if (appMsg != null) {
            appMsg.cancel();
        }

        this.item = item;
        this.itemId = item.id;
        isPreview = item.publishingStatus == Item.PublishingStatus.PREVIEW;

        // Details are shown for full items and for previews; otherwise isDetailsLoaded keeps its
        // earlier value and only updateUI runs.
        if (item.hasFullContent || isPreview) {
            updateUIWithDetails(item);
        }

        initializeAd();
        updateUI(item);
    }

    /**
     * Reload without the loading state, as used by ReloadItemAction; the current view stays until
     * the result arrives.
     */
    public void loadItem(int itemId) {
        loadItem(itemId, false);
    }

    /**
     * Ids of zero or below are ignored. A user action first shows the loading state. The selected
     * tab is captured now so the result can restore it; before any tab group exists the summary
     * tab is used.
     */
    public void loadItem(int itemId, boolean fromUserAction) {
        if (itemId <= 0) {
            return;
        }

        if (appMsg != null) {
            appMsg.cancel();
        }

        if (fromUserAction) {
            showLoadingState();
        }

        this.itemId = itemId;
        int selectedTab = tabGroup == null ? R.id.tab_button_summary : tabGroup.getSelected();
        if (itemSubscription != null) {
            itemSubscription.unsubscribe();
        }
        // Results are moved to the main thread, because ItemObserver updates views directly.
        itemSubscription = ItemController.getInstance().getItem(itemId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ItemObserver(itemId, selectedTab));
    }

    /**
     * Marks the details as loaded before the update, so updateUI also fills the header and the
     * tabs.
     */
    private void updateUIWithDetails(Item item) {
        isDetailsLoaded = true;
        updateUI(item);
    }

    /**
     * Returns without changes for a null item, before the view exists, or for an item that carries
     * only an id. The basic fields are refreshed on every call, while the header, tabs and tab
     * group are rebuilt only when details are loaded.
     */
    protected void updateUI(Item item) {
        if (item == null) return;
        if (!isViewCreated) return;

        if (item.hasOnlyID) return;

        swipeHint.setVisibility(shouldShowSwipeHint ? View.VISIBLE : View.GONE);

        title.setText(item.title);
        subCategory.setText(item.getSubCategoryName());
        winNotification.setItemData(item);
        bidNotification.setItemData(item);

        infoNotification.setVisibility(View.GONE);
        // The info line is used only when neither the win nor the bid notification shows; a closed
        // item overrides the just-published text because it is checked second.
        if (!winNotification.isVisible() && !bidNotification.isVisible()) {
            if (item.publishingStatus == Item.PublishingStatus.JUST_PUBLISHED) {
                infoNotification.setText(getString(R.string.item_is_now_published));
                infoNotification.setVisibility(View.VISIBLE);
            }
            if (item.isClosed()) {
                infoNotification.setText(getString(R.string.item_is_closed));
                infoNotification.setVisibility(View.VISIBLE);
            }
        }

        // Shown only while the item closes within a day.
        if (DateUtils.isItemClosingWithinOneDay(item)) {
            remainingTimeNotification.setItemData(item);
            remainingTimeContainer.setVisibility(View.VISIBLE);
        } else {
            remainingTimeContainer.setVisibility(View.GONE);
        }

        pictureSection.setItemData(item);
        // Picture interaction is disabled for previews.
        pictureSection.setInteractionEnabled(!isPreview);

        if (isDetailsLoaded) {
            headerSection.setItemData(item);
            summaryTab.setItemData(item);
            questionsTab.setItemData(item);
            bidsTab.setItemData(item);
            tabButtonBids.setInteractionEnabled(!isPreview);
            tabButtonQuestions.setInteractionEnabled(!isPreview);
            tabButtonSummary.setInteractionEnabled(!isPreview);
            // Header and summary actions are enabled only outside preview and only when the
            // current user is not the seller of the item.
            if (!isPreview && (UserManager.getInstance().getCurrentUser().id != item.getSellerId())) {
                headerSection.setInteractionEnabled(true);
                summaryTab.setInteractionEnabled(true);
            } else {
                headerSection.setInteractionEnabled(false);
                summaryTab.setInteractionEnabled(false);
            }
            // Each section gets a fresh reload action; a section reporting an update reloads that
            // id without showing the loading state.
            headerSection.setOnItemUpdateListener(new ReloadItemAction());
            questionsTab.setOnItemUpdateListener(new ReloadItemAction());
            bidsTab.setOnItemUpdateListener(new ReloadItemAction());

            // Rebuilt on each detailed update; the previous one is destroyed first, and onDestroy
            // destroys the one held last.
            if (tabsStickiness != null) {
                tabsStickiness.destroy();
            }
            tabsStickiness = new Stickiness(scrollView, stickyPlaceholder, stickyTabs);

            // Build the tab group
            tabButtonSummary.attachContent(summaryTab);
            tabButtonQuestions.attachContent(questionsTab);
            tabButtonBids.attachContent(bidsTab);
            // A new group replaces the old one on each detailed update; loadItem reads its
            // selection, so a reload returns to the tab that was open.
            tabGroup = new TabGroup();
            tabGroup.insert(tabButtonSummary);
            tabGroup.insert(tabButtonQuestions);
            tabGroup.insert(tabButtonBids);

            // Shows the sticky tabs, placeholder and header and hides the spinner; the three tab
            // content views are not changed in this block.
            stickyTabs.setVisibility(View.VISIBLE);
            stickyPlaceholder.setVisibility(View.VISIBLE);
            headerSection.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * The share entry is looked up in the existing menu, not inflated here; when it carries a
     * ShareActionItem, clicks go to ShareLink.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem shareItem = menu.findItem(R.id.menu_action_share);
        if (shareItem != null) {
            shareActionItem = (ShareActionItem) shareItem.getActionProvider();
            if (shareActionItem != null) {
                shareActionItem.setClickListener(new ShareLink());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Clears the share click listener, so the menu does not keep a ShareLink that refers to this
     * fragment.
     */
    @Override
    public void onDestroyOptionsMenu() {
        if (shareActionItem != null) {
            shareActionItem.setClickListener(null);
        }
        super.onDestroyOptionsMenu();
    }

    /**
     * Handles open-in-browser, reload with loading state and login; any other entry goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_open_browser) {
            openLinkBrowserIntent();
            return true;
        }
        if (item.getItemId() == R.id.menu_action_reload_item) {
            loadItem(itemId, true);
            return true;
        }
        if (item.getItemId() == R.id.menu_action_login) {
            // A new dialog per tap, kept in a field so onDestroy can detach its listener; a
            // successful sign-in reloads the current id with the loading state.
            loginDialog = new LoginDialog(getActivity());
            loginDialog.setOnSignInListener(new LoginDialog.OnSignInListener() {
                @Override
                public void onSignIn(String userName, String password) {
                    loadItem(itemId, true);
                }

                @Override
                public void onCancel() {
                    // nothing to do here
                }
            });
            loginDialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Builds the page address by appending itemId to the base URL, so it may name an item whose
     * fetch is still running.
     */
    private void openLinkBrowserIntent() {
        String url = HuutoNetProperties.WWW_ITEMS_URL + itemId;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Does nothing while no item is set. The subject is the app name, a colon and the title, and
     * the message is the subject, a space and the page address built from the item's id.
     */
    private class ShareLink implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (item != null) {
                String subject = getResources().getString(R.string.app_name) + ": " + item.title;
                String message = subject + " " + HuutoNetProperties.WWW_ITEMS_URL + item.id;
                Intent shareIntent = IntentUtils.getShareIntent(
                        getActivity().getPackageManager(),
                        message,
                        subject,
                        getResources().getString(R.string.share));

                startActivity(shareIntent);
            }

        }
    }

    /**
     * Holds the id and tab captured when the fetch was started, so log lines and tab restoring
     * refer to that request.
     */
    private class ItemObserver implements rx.Observer<Item> {
        private int itemId;
        private int selectedTab;

        ItemObserver(int itemId, int selectedTab) {
            this.itemId = itemId;
            this.selectedTab = selectedTab;
        }

        @Override
        public void onCompleted() {
            //do nothing
        }

        /**
         * Ignored after destroy. Otherwise a sticky alert with the exception message is shown and
         * stored, so the next load or setItemData cancels it, and the spinner is hidden.
         */
        @Override
        public void onError(Throwable e) {
            if (onDestroyCalled) {
                return;
            }

            Log.e(LOG_TAG, "Getting item failed: " + itemId + ", " + e.getMessage());
            e.printStackTrace();
            if (getActivity() != null) {
                appMsg = AppMsg.makeText(getActivity(), e.getMessage(), new AppMsg.Style(AppMsg.LENGTH_STICKY, R.color.alert));
                appMsg.show();
            }

            loading.setVisibility(View.GONE);
        }

        /**
         * Each result is treated as full detail: it is stored, drawn, has its captured tab
         * reselected, and is offered to the one-shot listener.
         */
        @Override
        public void onNext(Item item) {
            if (onDestroyCalled) {
                return;
            }

            log(LOG_TAG, "Retrieved item with id: " + item.id);
            ItemFragment.this.item = item;
            updateUIWithDetails(item);

            if (tabGroup != null) {
                tabGroup.selectTab(selectedTab);
            }

            notifyAnalytics(item);
        }
    }

    /**
     * Called at most once per registration, with an item that has full content.
     */
    public interface OnItemLoadedListener {
        public void onItemLoaded(Item item);
    }

    /**
     * A listener set after a full item has arrived is called at once. Locking on the fragment
     * pairs with notifyAnalytics, so registering and firing cannot interleave.
     */
    public void setOnItemLoadedListener(OnItemLoadedListener itemLoadListener) {
        synchronized (this) {
            this.itemLoadListener = itemLoadListener;
            if (item != null) {
                notifyAnalytics(item);
            }
        }
    }

    /**
     * One-shot: fires only for a full-content item and then clears the listener, so later updates
     * do not call it again until a new one is set.
     */
    private void notifyAnalytics(Item item) {
        synchronized (this) {
            if (itemLoadListener != null && item != null && item.hasFullContent) {
                itemLoadListener.onItemLoaded(item);
                itemLoadListener = null;
            }
        }
    }

    /**
     * Reloads the id passed in by the section, not the itemId field.
     */
    private class ReloadItemAction implements OnItemUpdateListener {
        @Override
        public void onUpdate(int itemId) {
            loadItem(itemId);
        }
    }

    /**
     * Each tab button reports its own fixed label with the item current at click time, which may
     * still be null if no item has arrived.
     */
    private void setupAnalyticsForTabs() {
        tabButtonSummary.addClickObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Analytics.sendItemTabSelected(getActivity(), item, "yhteenveto");
            }
        });
        tabButtonQuestions.addClickObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Analytics.sendItemTabSelected(getActivity(), item, "kysymykset");
            }
        });
        tabButtonBids.addClickObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Analytics.sendItemTabSelected(getActivity(), item, "huudot");
            }
        });
    }

    /**
     * Debug output is written only when the DEBUG flag is on; otherwise the message is dropped.
     */
    protected void log(String tag, String message) {
        if (HuutoNetProperties.DEBUG) {
            Log.d(tag, message);
        }
    }

}
