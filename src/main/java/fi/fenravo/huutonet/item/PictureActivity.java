package fi.fenravo.huutonet.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * FullscreenPicture and its ViewPager to show item images.
 * If this activity is launched it will get a temp item as parameter
 * and sets the pictures. Initiates ViewPager and header buttons.
 */
public class PictureActivity extends Activity implements ItemDataObserver {
    private ViewPager viewPager;
    private View header;
    private TextView indicator;
    private View arrowLeft;
    private View arrowRight;
    private View close;
    private PicturesPagerAdapter pagerAdapter;
    private static Item tempItem;
    private static final String STATE_PICTURE_URLS = "picture_urls";

    /**
     * Launches PictureActivity and passes the item to
     * {@link #setItemData(Item) }
     */
    public static void launch(Context context, Item item) {
        Intent intent = new Intent(context, PictureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tempItem = item;

        context.startActivity(intent);
    }

    /**
     * loads activity_picture_fullscreen layout and inits the header
     * viewPager and pagerAdapter
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_picture_fullscreen);

        viewPager = (ViewPager) findViewById(R.id.pager);
        header = findViewById(R.id.header);
        indicator = (TextView) findViewById(R.id.indicator);
        arrowLeft = findViewById(R.id.arrow_left);
        arrowRight = findViewById(R.id.arrow_right);
        close = findViewById(R.id.button_close);

        pagerAdapter = new PicturesPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new UpdateIndicatorAction());
        arrowLeft.setOnClickListener(new PreviousPictureAction());
        arrowRight.setOnClickListener(new NextPictureAction());
        close.setOnClickListener(new CloseAction());

        if (savedInstanceState != null
                && savedInstanceState.getStringArrayList(STATE_PICTURE_URLS) != null) {
            for (String url : savedInstanceState.getStringArrayList(STATE_PICTURE_URLS)) {
                pagerAdapter.addPictureURL(url);
            }
            pagerAdapter.notifyDataSetChanged();
            setIndicatorText();
            restyleArrows();
        } else if (tempItem != null) {
            setItemData(tempItem);
            tempItem = null;
        }
    }

    /**
     * Stores the picture urls so a recreated activity can show them again.
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_PICTURE_URLS, new ArrayList<>(pagerAdapter.pictureUrls));
    }

    /**
     * On detached from window removes the listeners of the viewPager, arrows and close button.
     * {@inheritDoc}
     */
    @Override
    public void onDetachedFromWindow() {
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(null);
        }
        if (arrowLeft != null) {
            arrowLeft.setOnClickListener(null);
        }
        if (arrowRight != null) {
            arrowRight.setOnClickListener(null);
        }
        if (close != null) {
            close.setOnClickListener(null);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sets data for PicturesPagerAdapter.
     */
    @Override
    public void setItemData(Item item) {
        for (String url : item.getImageUrls()) {
            pagerAdapter.addPictureURL(url);
        }
        pagerAdapter.notifyDataSetChanged();
        setIndicatorText();
        restyleArrows();
    }

    /**
     * Sets indicator text. "current/total" Adds 1 to current so 1 is index 0
     */
    private void setIndicatorText() {
        String current = "" + (viewPager.getCurrentItem() + 1);
        String total = "" + pagerAdapter.getCount();
        indicator.setText(current + "/" + total);
    }

    /**
     * Set clickable or not clickable arrows (left, right) depending of if there
     * is or is not some pictures on left or right.
     */
    private void restyleArrows() {
        arrowLeft.setEnabled(viewPager.getCurrentItem() > 0);
        arrowRight.setEnabled(viewPager.getCurrentItem() < viewPager.getAdapter().getCount() - 1);
    }

    public class PicturesPagerAdapter extends PagerAdapter {
        List<String> pictureUrls = new ArrayList<>();

        public void addPictureURL(String pictureUrl) {
            pictureUrls.add(pictureUrl);
        }

        @Override
        public int getCount() {
            return pictureUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FullscreenPicture layout = new FullscreenPicture(PictureActivity.this);
            layout.setOnTapListener(new ToggleHeaderAction());
            layout.loadImage(pictureUrls.get(position));

            container.addView(layout, 0);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof FullscreenPicture) {
                FullscreenPicture fullscreenlayout = (FullscreenPicture) object;
                fullscreenlayout.setOnTapListener(null);
                container.removeView(fullscreenlayout);
            }
        }
    }

    private class ToggleHeaderAction implements PhotoViewAttacher.OnViewTapListener {
        @Override
        public void onViewTap(View view, float x, float y) {
            if (header != null) {
                header.setVisibility(header.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
    }

    private class UpdateIndicatorAction implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            setIndicatorText();
            restyleArrows();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    private class PreviousPictureAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            restyleArrows();
        }
    }

    private class NextPictureAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            restyleArrows();
        }
    }

    private class CloseAction implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }
}
