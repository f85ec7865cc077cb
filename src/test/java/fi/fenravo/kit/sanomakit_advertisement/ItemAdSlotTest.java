/*
 * Opens an item page from search results and follows its ad slot through load, reload and
 * teardown. The SKAdView holds the banner as its first child. The test polls until the slot is
 * visible, the banner holds one ad view and the Engine has targeting keys. It then triggers a
 * reload through setItemData and inspects the logged request. Finally it destroys the activity and
 * checks that the banner is emptied.
 */
package fi.fenravo.kit.sanomakit_advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.appnexus.opensdk.BannerAdView;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.analytics.AnalyticsJobsTest;
import fi.fenravo.huutonet.item.ItemFragment;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.kit.sanomakit_analytics_base.Engine;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The item page's ad slot: SKAdView hosting the AppNexus banner.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemAdSlotTest extends AppTestBase {

    @Test
    public void itemPageHoldsOneLoadedAdUntilThePageGoes() throws Exception {
        ActivityController<ItemFragmentActivity> item = AnalyticsJobsTest.openFromResults(AnalyticsJobsTest.SOFA);
        final ItemFragment page = AnalyticsJobsTest.currentItem(item.get());
        final SKAdView slot = (SKAdView) page.getView().findViewById(R.id.ad_view);
        waitUntil("loaded ad", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The banner is itself a ViewGroup, and one child inside it means its ad has been
                // put in.
                return slot.getVisibility() == View.VISIBLE && ((ViewGroup) slot.getChildAt(0)).getChildCount() == 1
                        && Engine.getAdKV() != null;
            }
        });
        // The slot must still hold exactly one child, so loading does not stack a second banner.
        assertEquals(1, slot.getChildCount());

        // An update of the item (the pager hands the page its item again) loads the ad again.
        page.setItemData(page.getItem());
        // The request is read back from the lines that the banner's loadAd logs under this tag,
        // and the newest entry is the reload's request.
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("AppNexusStandIn");
        String request = requests.get(requests.size() - 1).msg;
        assertTrue(request, request.contains("member=7458 code=huuto-net_koti-ja-sisustus_apptop")
                && request.contains("apptestmode=false") && request.contains("cat=100"));
        waitUntil("ad loaded again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) slot.getChildAt(0)).getChildCount() == 1;
            }
        });
        // After the reload the slot still has just the one banner.
        assertEquals(1, slot.getChildCount());

        BannerAdView ad = (BannerAdView) slot.getChildAt(0);
        // Taking the activity through pause, stop and destroy is expected to reach the banner's
        // destroy, which removes all of its child views.
        item.pause().stop().destroy();
        assertEquals(0, ad.getChildCount());
    }
}
