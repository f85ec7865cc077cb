/*
 * Shows an item as a preview and starts publishing it when the done button is tapped. launch
 * stores the item in a static field and then starts the activity, and onCreate hands that stored
 * item to the embedded ItemFragment, so launch has to be called before the activity is created. A
 * tap on the done button hides it, shows the progress view and passes this activity to
 * ItemPublisher. resetPreview puts both views back.
 */
package fi.fenravo.huutonet.item;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import fi.fenravo.huutonet.BaseFragmentActivity;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.publish.ItemPublisher;
import fi.fenravo.huutonet.ui.component.PublishItemBreadCrumb;

public class ItemPreviewFragmentActivity extends BaseFragmentActivity {

    @SuppressWarnings("unused")
	private static final String LOG_TAG = ItemPreviewFragmentActivity.class.getSimpleName();

    /**
     * Static so that launch can pass the Item without putting it in the Intent; nothing here
     * clears it, so onCreate reads whatever launch stored most recently.
     */
    private static Item previewItem = null;

    private ItemFragment itemFragment;
    private View publishingProgress;
    private Button publishDoneButton;
    private PublishItemBreadCrumb previewBreadcrumb;

    public static void launch(Context context, Item item) {
    	ItemPreviewFragmentActivity.previewItem = item;
    	final Intent intent = new Intent(context, ItemPreviewFragmentActivity.class);
        // With SINGLE_TOP, an instance already at the top of the task gets the intent instead of a
        // new instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_preview);

        itemFragment = (ItemFragment) getSupportFragmentManager().findFragmentById(R.id.item_fragment);
        itemFragment.setItemData(previewItem);

        publishDoneButton = (Button) findViewById(R.id.button_done_publish);
        publishingProgress = findViewById(R.id.publishing_progress);
        previewBreadcrumb = (PublishItemBreadCrumb) findViewById(R.id.item_breadcrumb);

        publishDoneButton.setOnClickListener(new ExitPreviewAction());
		previewBreadcrumb.setActive(2);
    	
    }
    
    @Override
    public void onDetachedFromWindow() {
        // The button is only assigned in onCreate, so the field may still be null here.
        if (publishDoneButton != null) {
            publishDoneButton.setOnClickListener(null);
        }
        super.onDetachedFromWindow();
    }

	/**
	 * Reverses what ExitPreviewAction sets, showing the done button again and hiding the progress
	 * view.
	 */
	public void resetPreview() {
		publishDoneButton.setVisibility(View.VISIBLE);
        publishingProgress.setVisibility(View.GONE);
	}
    
    private class ExitPreviewAction implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            publishDoneButton.setVisibility(View.GONE);
            publishingProgress.setVisibility(View.VISIBLE);
            ItemPublisher.getInstance().publishItem(ItemPreviewFragmentActivity.this);
        }
    }
}
