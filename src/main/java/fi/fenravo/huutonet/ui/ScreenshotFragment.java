/*
 * Shows a still image of another activity's content. At view creation it draws that content into a
 * bitmap and returns an ImageView holding it, and the bitmap is recycled when the fragment is
 * destroyed. Create it through screenshotActivity, since the activity to capture is set only
 * there.
 */
package fi.fenravo.huutonet.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ScreenshotFragment extends Fragment {
    private Bitmap bitmap;
    private Activity activity;
    private boolean includeActionBar;

    public static ScreenshotFragment screenshotActivity(Activity activityToCapture, boolean includeActionBar) {
        ScreenshotFragment fragment = new ScreenshotFragment();
        fragment.activity = activityToCapture;
        fragment.includeActionBar = includeActionBar;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without an activity, as after the framework recreates the fragment through its no-arg
        // constructor, no view is created.
        if(activity == null) {
            return null;
        }

        // Draw current activity to bitmap
        View view;
        // With includeActionBar the whole content frame is drawn; otherwise only its first child.
        if(includeActionBar) {
            view = activity.findViewById(android.R.id.content);
        } else {
            view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }

        // Uses the measured size, so the captured view must already have been laid out.
        bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // Create simple ImageView that holds the snapshot
        ImageView imgView = new ImageView(activity);
        imgView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imgView.setImageBitmap(bitmap);
        return imgView;
    }

    @Override
    public void onDestroy() {
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroy();
    }
}
