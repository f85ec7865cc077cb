/*
 * Runs the whole publish job under Robolectric against the seeded server, and holds the static
 * helpers that PublishFormRulesTest imports. Navigation is followed with start, which drains the
 * application's queue of started activities until an intent for the wanted class appears and then
 * builds that activity from it, so each screen gets the intent the previous screen sent. The photo
 * helpers feed picker and camera results into the form's onActivityResult, and uploadedId waits
 * for each upload to finish.
 */
package fi.fenravo.huutonet.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.item.ContactInfoMissingDialog;
import fi.fenravo.huutonet.item.ItemFragment;
import fi.fenravo.huutonet.item.ItemFragmentActivity;
import fi.fenravo.huutonet.item.ItemPreviewFragmentActivity;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.search.SearchActivity;
import fi.fenravo.huutonet.ui.component.CheckBoxGroup;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.DynamicRadioGroup;
import fi.fenravo.huutonet.ui.component.FormSpinner;
import fi.fenravo.huutonet.ui.component.LimitedTextField;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Job 15: publishing from the action bar's publish item through the form, photos, the preview and
 * the finished screen to the published item, which a search then finds.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishItemFlowTest extends AppTestBase {

    @Test
    public void publishesItemWithPhotosAndOpensIt() throws Exception {
        logIn("keraaja", "keraaja123");
        PublishItemActivity form = openForm();
        // A time-stamped title makes the later search match only the item from this run.
        String title = "Julkaisutesti " + System.currentTimeMillis();
        fillAuction(form, title);

        // One photo from the gallery, one from the camera; both results reach onActivityResult.
        ImagesUploader uploader = (ImagesUploader) form.findViewById(R.id.images_uploader);
        addPhoto(form, photo(new File(form.getCacheDir(), "gallery.jpg")));
        int rotatedId = uploadedId(uploader, 0);
        // Mounted storage, the camera feature and an activity that handles image capture are set
        // up so that the add-photo chooser includes a camera intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageManager pm = form.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        shadowOf(pm).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(camera, capturing);
        uploader.findViewById(R.id.add_photo_button).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        // The capture intent is the chooser's first initial intent; its EXTRA_OUTPUT Uri names the
        // file the camera would write.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The photo is written where the camera would put it before a result with null data comes
        // back, so the form has to read the picture from its own output Uri.
        photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, null);
        // The camera photo goes second, and this waits until it has uploaded.
        uploadedId(uploader, 1);

        // Rotate the first photo (uploaded again under a new id), remove the second.
        tapPhoto(uploader, 0, 1);
        assertNotEquals(rotatedId, uploadedId(uploader, 0));
        tapPhoto(uploader, 1, 0);
        // After the removal, index 1 no longer holds an UploadedImage.
        assertFalse(uploader.getChildAt(1) instanceof UploadedImage);

        form.findViewById(R.id.item_continue_button).performClick();
        ItemPreviewFragmentActivity preview = start(ItemPreviewFragmentActivity.class);
        waitForText(preview.getWindow().getDecorView(), title);
        // The item id is read from the preview's fragment so the server item can be fetched at the
        // end.
        int id = ((ItemFragment) preview.getSupportFragmentManager().findFragmentById(R.id.item_fragment)).getItem().id;
        preview.findViewById(R.id.button_done_publish).performClick();
        PublishItemFinishedActivity finished = start(PublishItemFinishedActivity.class);
        finished.findViewById(R.id.item_done_button).performClick();
        ItemFragmentActivity published = start(ItemFragmentActivity.class);
        waitForText(published.getWindow().getDecorView(), title);
        waitForText(published.getWindow().getDecorView(), published.getString(R.string.item_is_now_published));

        // The search runs for the unique title and must list the item that was just published.
        SearchActivity.launch(published, title, true);
        SearchActivity found = start(SearchActivity.class);
        waitForText(found.getWindow().getDecorView(), title);
        // Of the two photos one was removed, so the server item keeps exactly one image.
        assertEquals(1, ItemController.getInstance().getItem(id).toBlockingObservable().single().images.size());
    }

    @Test
    public void userWithoutContactInfoGetsDialog() throws Exception {
        logIn("uusi", "uusi123");
        // The account uusi has no contact info, so publishing shows ContactInfoMissingDialog
        // instead of starting the form.
        clickPublish();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ContactInfoMissingDialog && dialog.isShowing());
    }

    /** Clicks the action bar's publish item on the search screen. */
    static void clickPublish() {
        // A new search screen is built on every call, and its options menu holds the publish item.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The publish item is an action view, so the test clicks that view rather than selecting
        // the menu item.
        shadowOf(search).getOptionsMenu().findItem(R.id.menu_action_publish_item).getActionView().performClick();
    }

    /** Opens the form from the action bar and waits for its categories. */
    static PublishItemActivity openForm() throws Exception {
        clickPublish();
        final PublishItemActivity form = start(PublishItemActivity.class);
        final FormSpinner section = (FormSpinner) form.findViewById(R.id.item_section_category);
        waitUntil("categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Categories arrive asynchronously; more than one entry in the adapter means they
                // have loaded.
                return section.getAdapter().getCount() > 1;
            }
        });
        return form;
    }

    /** Fills the form with good input for an auction in Keräily / Postimerkit. */
    static void fillAuction(Activity form, String title) throws Exception {
        ((LimitedTextField) form.findViewById(R.id.item_title)).setText(title);
        select((FormSpinner) form.findViewById(R.id.item_section_category), "Keräily");
        select((FormSpinner) form.findViewById(R.id.item_sub_category), "Postimerkit");
        ((EditText) form.findViewById(R.id.item_description)).setText("Kuvaus");
        select((FormSpinner) form.findViewById(R.id.item_condition), "Hyvä");
        ((DynamicRadioGroup) form.findViewById(R.id.item_sale_method)).getChildAt(1).performClick();
        ((CurrencyField) form.findViewById(R.id.item_starting_price)).setText("5");
        // Opens the optional section so that its delivery and payment groups take the clicks that
        // follow.
        form.findViewById(R.id.optional_fields_header).performClick();
        ((CheckBoxGroup) form.findViewById(R.id.item_delivery_method)).getChildAt(0).performClick();
        ((CheckBoxGroup) form.findViewById(R.id.item_payment_method)).getChildAt(0).performClick();
    }

    /** Picks the photo from the gallery: the picker's result comes back to onActivityResult. */
    static void addPhoto(Activity form, Uri photo) {
        form.findViewById(R.id.add_photo_button).performClick();
        // The picker intent is taken from the started-for-result queue, and the result returns it
        // with the photo's Uri as data.
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    }

    /** Writes a small JPEG, as a gallery or camera would. */
    static Uri photo(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // A 40 by 30 ARGB bitmap is compressed to JPEG at quality 80, enough to upload and decode.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        out.close();
        return Uri.fromFile(file);
    }

    /** Waits until the photo at the index has finished uploading; returns its server id. */
    static int uploadedId(final ImagesUploader uploader, final int index) throws Exception {
        waitUntil("photo " + index + " uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UploadedImage image = (UploadedImage) uploader.getChildAt(index);
                // The photo counts as uploaded once it has a positive server id and its uploading
                // indicator is no longer shown.
                return image.getId() > 0 && !image.findViewById(R.id.uploading_state).isShown();
            }
        });
        return uploader.getChildAt(index).getId();
    }

    /** Taps the photo and picks an edit option: 0 remove, 1 rotate. */
    static void tapPhoto(ImagesUploader uploader, int index, int option) {
        uploader.getChildAt(index).findViewById(R.id.image_view).performClick();
        // The option is an index into the latest alert dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
    }

    static void select(FormSpinner spinner, String label) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            // Categories are matched by title and other items by their string form; the first
            // entry containing the label is selected.
            String text = item instanceof Category ? ((Category) item).title : String.valueOf(item);
            if (item != null && text.contains(label)) {
                spinner.setSelection(i);
                // Running the main looper lets selection listeners act, such as filling the
                // dependent sub-category spinner.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching entry fails the test and names the label.
        throw new AssertionError("no " + label);
    }

    /** Waits for the app to start an activity of the type, and creates it. */
    static <T extends Activity> T start(final Class<T> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        waitUntil(type.getSimpleName() + " started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next;
                // Intents for other classes are taken off the queue and dropped; once a match is
                // stored in found[0], later polls stop draining.
                while (found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                    }
                }
                return found[0] != null;
            }
        });
        // The activity is built from the intent the app sent, so it sees the same extras.
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }
}
