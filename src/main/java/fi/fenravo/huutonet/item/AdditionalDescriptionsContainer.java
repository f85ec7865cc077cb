/*
 * Renders a list of additional item descriptions as stacked rows, one inflated child view per
 * entry, each showing the content in a HuutoWebView and a formatted creation time. setDescriptions
 * clears earlier rows first, so repeated calls replace the rows rather than add to them. A null
 * wrapper or a null list hides the whole container.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.AdditionalDescription;
import fi.fenravo.huutonet.model.AdditionalDescriptions;
import fi.fenravo.huutonet.ui.component.HuutoWebView;
import fi.fenravo.huutonet.utils.DateUtils;

public class AdditionalDescriptionsContainer extends LinearLayout {
    public AdditionalDescriptionsContainer(Context context) {
        super(context);
    }

    public AdditionalDescriptionsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdditionalDescriptionsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Example: a list of three descriptions gives three child rows. An empty but non-null list
     * leaves the container VISIBLE with no children.
     */
    public void setDescriptions(AdditionalDescriptions descriptions) {
        this.removeAllViews();
        if(descriptions !=null && descriptions.descriptions != null) {
            this.setVisibility(VISIBLE);
            for(AdditionalDescription d : descriptions.descriptions) {
                this.addView(new AdditionalDescriptionView(getContext(), d));
            }
        } else {
            this.setVisibility(GONE);
        }
    }


    /**
     * The constructor inflates and then fills the row, and that order matters because
     * setDescription dereferences the two view fields that inflateLayout assigns.
     */
    class AdditionalDescriptionView extends LinearLayout  {
        private HuutoWebView contentTextView;
        private TextView timeTextView;

        public AdditionalDescriptionView(Context context, AdditionalDescription description) {
            super(context);
            inflateLayout(context);
            setDescription(description);
        }

        private void inflateLayout(Context context) {
            LayoutInflater.from(context).inflate(R.layout.component_additional_desc, this);
            contentTextView = (HuutoWebView)findViewById(R.id.content);
            timeTextView = (TextView)findViewById(R.id.time);
        }

        private void setDescription(AdditionalDescription description) {
            contentTextView.setText(description.content);
            // The desc_added resource is used as a format pattern whose single argument is the
            // created ISO timestamp after DateUtils converts it.
            timeTextView.setText(String.format(getResources().getString(R.string.desc_added), DateUtils.convertISOtoLong(description.created)));
        }

    }
}
