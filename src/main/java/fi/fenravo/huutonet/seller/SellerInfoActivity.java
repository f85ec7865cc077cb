/*
 * Shows a seller's details and pages of their feedback. launch stores the User in a static field
 * and starts the activity, and onCreate reads it to fill the header and the first feedback page.
 * The next page button fetches feedbacks.links.next through ItemController, and each returned page
 * is appended below the entries already shown. loadingNextPage blocks a second request while one
 * is in flight.
 */
package fi.fenravo.huutonet.seller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import fi.fenravo.huutonet.BaseFragmentActivity;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.model.Feedback;
import fi.fenravo.huutonet.model.Feedbacks;
import fi.fenravo.huutonet.model.User;
import fi.fenravo.huutonet.ui.UserInfoSection;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class SellerInfoActivity extends BaseFragmentActivity {

    private static final String LOG_TAG = SellerInfoActivity.class.getSimpleName();

    /**
     * Passes the User from launch to onCreate without putting it in the Intent. It is kept, so a
     * recreated activity shows the same seller.
     */
    private static User tempSeller; // data to use without fetching

    private UserInfoSection sellerInfoSection;
    private LinearLayout feedbackList;
    private View nextPageButton;

    private Feedbacks feedbacks;
    private boolean loadingNextPage;
    private Subscription feedbacksSubscription;

    public static void launch(Context context, User seller) {
        Intent i = new Intent(context, SellerInfoActivity.class);
        // With SINGLE_TOP an instance already at the top receives the intent instead of a new one
        // being created, so onCreate does not run again for it.
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Set before startActivity because onCreate runs later and reads it from there.
        tempSeller = seller;
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_seller);

        // Null if launch was never called in this process; setUserData then gets null and no
        // feedback is added.
        User seller = tempSeller;

        sellerInfoSection = (UserInfoSection) findViewById(R.id.seller_info_section);
        feedbackList = (LinearLayout) findViewById(R.id.feedback_container);
        nextPageButton = findViewById(R.id.next_page);
        nextPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextPage();
            }
        });

        setSellerInfo(seller);
    }

    private void setSellerInfo(User seller) {
        sellerInfoSection.setUserData(seller);
        sellerInfoSection.showSellerInfoLink(false);
        setFeedbacks(seller != null ? seller.feedbacks : null);
    }

    private void setFeedbacks(Feedbacks feedbacks) {
        // A null page changes nothing: no views are added and the button keeps its visibility.
        if (feedbacks == null) return;

        // Replaced with each page so loadNextPage follows the newest next link, while the views
        // below are appended rather than replaced.
        this.feedbacks = feedbacks;
        for (Feedback feedback : feedbacks.feedbacks) {
            FeedbackComponent fc = new FeedbackComponent(this);
            fc.setData(feedback);
            feedbackList.addView(fc);
        }

        // The button shows only when another page exists; INVISIBLE keeps its space in the layout.
        if (feedbacks.links != null && feedbacks.links.next != null) {
            nextPageButton.setVisibility(View.VISIBLE);
        } else {
            nextPageButton.setVisibility(View.INVISIBLE);
        }
    }

    private void loadNextPage() {
        // The flag is set before subscribing, so repeated taps during a request are ignored.
        if (!loadingNextPage && feedbacks.links != null && feedbacks.links.next != null) {
            loadingNextPage = true;
            feedbacksSubscription = ItemController.getInstance().getFeedbacks(feedbacks.links.next)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new FeedbacksObserver());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished request so no page is appended after destroy.
        if (feedbacksSubscription != null) {
            feedbacksSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    private class FeedbacksObserver implements Observer<Feedbacks> {
        @Override
        public void onCompleted() {
            // Cleared on completion and on error alike, so after a failed request the button can
            // be pressed again to retry.
            loadingNextPage = false;
        }

        @Override
        public void onError(Throwable e) {
            loadingNextPage = false;
            Log.e(LOG_TAG, "Getting feedbacks failed: " + e.getMessage(), e);
        }

        @Override
        public void onNext(Feedbacks feedbacks) {
            setFeedbacks(feedbacks);
        }
    }
}
