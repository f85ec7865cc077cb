/*
 * Inflates component_feedback into itself and, in setData, fills the author, formatted creation
 * time, text, role and a rating icon from one Feedback. The rating value chooses the icon, its
 * color and the fill color of the arrow-shaped container around the text.
 */
package fi.fenravo.huutonet.seller;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.base.Strings;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Feedback;
import fi.fenravo.huutonet.ui.component.ArrowFrameLayout;
import fi.fenravo.huutonet.ui.component.FontIcon;
import fi.fenravo.huutonet.utils.DateUtils;

/**
 * Component showing single feedback information
 */
public class FeedbackComponent extends LinearLayout {

    private static final String LOG_TAG = FeedbackComponent.class.getSimpleName();

    private FontIcon rating;
    private TextView author;
    private TextView role;
    private TextView time;
    private TextView content;
    private ArrowFrameLayout contentContainer;

    public FeedbackComponent(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.component_feedback, this);
        // The views exist only after the inflate above, so the lookup must follow it.
        findViews();
    }

    private void findViews() {
        rating = (FontIcon) findViewById(R.id.rating);
        author = (TextView) findViewById(R.id.author);
        role = (TextView) findViewById(R.id.role);
        time = (TextView) findViewById(R.id.feedback_time);
        content = (TextView) findViewById(R.id.content);
        contentContainer = (ArrowFrameLayout) findViewById(R.id.content_container);
    }

    public void setData(Feedback feedback) {
        author.setText(feedback.author);
        time.setText(DateUtils.convertISOtoLong(feedback.created));
        content.setText(feedback.feedback);
        // Role 1 shows seller and 2 buyer; any other value leaves the role text as inflated.
        if (feedback.role == 1) {
            role.setText(R.string.seller);
        } else if (feedback.role == 2) {
            role.setText(R.string.buyer);
        }

        // Checks the text as set on the view, so a null or empty feedback hides the whole
        // container; nothing here makes it visible again.
        if (Strings.isNullOrEmpty(content.getText().toString())) {
            contentContainer.setVisibility(GONE);
        }

        Resources resources = getContext().getResources();
        // Rating 1 gives a green like icon, -1 a red dislike icon, 0 a grey fill with the icon
        // hidden; any other value leaves icon and fill as inflated.
        if (feedback.rating == 1) {
            rating.setText(R.string.icon_like);
            rating.setTextColor(resources.getColor(R.color.huutonet_green));
            contentContainer.setFillColor(resources.getColor(R.color.huutonet_green_pastel));
            rating.setVisibility(VISIBLE);
        }
        if (feedback.rating == -1) {
            rating.setText(R.string.icon_dislike);
            rating.setTextColor(resources.getColor(R.color.huutonet_red));
            contentContainer.setFillColor(resources.getColor(R.color.huutonet_red_pastel));
            rating.setVisibility(VISIBLE);
        }
        if (feedback.rating == 0) {
            rating.setText(R.string.icon_like);
            contentContainer.setFillColor(resources.getColor(R.color.huutonet_grey_pastel));
            // INVISIBLE rather than GONE keeps the icon's space, so neutral entries line up with
            // rated ones.
            rating.setVisibility(INVISIBLE);
        }

    }

}
