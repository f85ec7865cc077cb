/*
 * Shows the last step of publishing, with the breadcrumb on its third step and a done button that
 * hands this activity to ItemPublisher.finish; the button's listener is cleared when the window
 * detaches.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import fi.fenravo.huutonet.BaseActivity;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.ui.component.PublishItemBreadCrumb;

public class PublishItemFinishedActivity extends BaseActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, PublishItemFinishedActivity.class);
        // With SINGLE_TOP, an instance already on top is reused instead of a second copy being
        // started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }


    private PublishItemBreadCrumb breadcrumb;
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_publish_item_finished);

        breadcrumb = (PublishItemBreadCrumb) findViewById(R.id.item_breadcrumb);
        breadcrumb.setActive(3);

        doneButton = (Button) findViewById(R.id.item_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemPublisher.getInstance().finish(PublishItemFinishedActivity.this);
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        if (doneButton != null) {
            doneButton.setOnClickListener(null);
        }
        super.onDetachedFromWindow();
    }

}
