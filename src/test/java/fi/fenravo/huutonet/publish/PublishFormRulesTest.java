/*
 * Checks PublishItemActivity's rules without publishing anything. It covers client validation
 * marks, scrolling to a bad field, price and duration checks that depend on the sale method, the
 * Item built by createItemFromForm, server field errors routed to their fields, and per-photo
 * upload errors that survive a recreation. Before each test it logs in as keraaja, opens the form
 * and waits for the categories to load. Most tests then fill a valid auction with
 * PublishItemFlowTest's helpers and break one part. edit and marked read the error state of text
 * fields and of spinners or labels.
 */
package fi.fenravo.huutonet.publish;

import static fi.fenravo.huutonet.publish.PublishItemFlowTest.addPhoto;
import static fi.fenravo.huutonet.publish.PublishItemFlowTest.fillAuction;
import static fi.fenravo.huutonet.publish.PublishItemFlowTest.photo;
import static fi.fenravo.huutonet.publish.PublishItemFlowTest.select;
import static fi.fenravo.huutonet.publish.PublishItemFlowTest.uploadedId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.exeptions.FieldValidationException;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.DynamicRadioGroup;
import fi.fenravo.huutonet.ui.component.FormSpinner;
import fi.fenravo.huutonet.ui.component.LimitedTextField;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules the publish job rests on: client-side validation by sale method, the item built from
 * the form, server field errors marked on their fields, and a failed photo upload.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishFormRulesTest extends AppTestBase {

    /**
     * Kept so that failedUploadMarksOnlyThatPhoto can recreate the activity.
     */
    private ActivityController<PublishItemActivity> controller;
    private PublishItemActivity form;

    @Before
    public void openForm() throws Exception {
        logIn("keraaja", "keraaja123");
        controller = Robolectric.buildActivity(PublishItemActivity.class).setup();
        form = controller.get();
        // The categories load asynchronously; the adapter holding more than one entry means the
        // load has arrived.
        waitUntil("categories", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((FormSpinner) form.findViewById(R.id.item_section_category)).getAdapter().getCount() > 1;
            }
        });
    }

    @Test
    public void emptyFormMarksEachBadField() throws Exception {
        ((EditText) form.findViewById(R.id.item_postal_code)).setText("123");
        form.findViewById(R.id.item_continue_button).performClick();

        String missing = form.getString(R.string.error_field_value_missing);
        assertEquals(missing, edit(R.id.item_title).getError());
        // The first bad field in the form, the title, takes focus.
        assertTrue(edit(R.id.item_title).hasFocus());
        assertTrue(marked(R.id.item_section_category));
        assertTrue(marked(R.id.item_sub_category));
        assertEquals(missing, edit(R.id.item_description).getError());
        assertEquals(form.getString(R.string.error_postal_code_invalid), edit(R.id.item_postal_code).getError());
        assertTrue(marked(R.id.sale_method_label));
        assertTrue(marked(R.id.condition_label));
        // On the empty form the duration label stays unmarked; a days error is only shown in the
        // sale-method case tested below.
        assertFalse(marked(R.id.duration_label));
    }

    @Test
    public void missingSubCategoryScrollsToIt() throws Exception {
        fillAuction(form, "Postimerkkejä");
        select((FormSpinner) form.findViewById(R.id.item_section_category), "Urheilu");
        // The scroll view is the breadcrumb's grandparent.
        ScrollView scroll = (ScrollView) form.findViewById(R.id.item_breadcrumb).getParent().getParent();
        // Scrolling to the very bottom first means validation has to move the view back to the bad
        // spinner.
        scroll.scrollTo(0, 100000);
        form.findViewById(R.id.item_continue_button).performClick();

        assertTrue(marked(R.id.item_sub_category));
        View section = form.findViewById(R.id.item_section_category);
        // The section spinner sits one level inside the scrolled content, so its position is its
        // parent's top plus its own top; the scroll must end beyond that point.
        assertTrue(scroll.getScrollY() > ((View) section.getParent()).getTop() + section.getTop());
    }

    @Test
    public void pricesAndDaysAreCheckedBySaleMethod() throws Exception {
        fillAuction(form, "Postimerkkejä");
        ((CurrencyField) form.findViewById(R.id.item_starting_price)).setText("");
        form.findViewById(R.id.item_continue_button).performClick();
        assertNotNull(edit(R.id.item_starting_price).getError());
        assertNull(edit(R.id.item_buy_now_price).getError());

        ((DynamicRadioGroup) form.findViewById(R.id.item_sale_method)).getChildAt(0).performClick();
        ((EditText) form.findViewById(R.id.item_open_days)).setText("15");
        form.findViewById(R.id.item_continue_button).performClick();
        assertNull(edit(R.id.item_starting_price).getError());
        assertNotNull(edit(R.id.item_buy_now_price).getError());
        assertTrue(marked(R.id.duration_label));
    }

    @Test
    public void itemIsBuiltFromTheForm() throws Exception {
        fillAuction(form, "Postimerkkejä");
        // Tapping this view turns the item to abroad, so isAbroad is true and postalCode stays
        // null.
        form.findViewById(R.id.item_postal_code_disabled).performClick();
        Item item = form.createItemFromForm();
        assertEquals("Postimerkkejä", item.title);
        // Keräily / Postimerkit resolve to main category 300, section 320 and sub-category 321 in
        // the seed data.
        assertEquals(300, item.mainCategoryId);
        assertEquals(320, item.sectionCategoryId);
        assertEquals(321, item.subCategoryId);
        // The condition shown as "Hyvä" is stored as the code "good"; atype "1" and 3 open days
        // are what this auction yields without any duration chosen.
        assertEquals("good", item.condition);
        assertEquals("auction", item.saleMethod);
        assertEquals(5.0, item.startingPrice, 0.001);
        assertTrue(item.isAbroad);
        assertNull(item.postalCode);
        assertEquals(Arrays.asList("shipment"), item.deliveryMethods);
        assertEquals("1", item.atype);
        // Only the first delivery option is checked in fillAuction, so deliveryMethods holds the
        // single value "shipment".
        assertEquals(3, item.openDays);
    }

    @Test
    public void serverFieldErrorsMarkTheirFields() throws Exception {
        // The long title passes the client checks but the server rejects it; its message names the
        // limit of 60.
        fillAuction(form, "Postimerkkejä vuosilta 1950-1970, käyttämättömiä, albumissa, hyvä kunto");
        form.findViewById(R.id.item_continue_button).performClick();
        // The server reply arrives asynchronously, so the test waits for the title error to
        // appear.
        waitUntil("server title error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return edit(R.id.item_title).getError() != null;
            }
        });
        assertTrue(edit(R.id.item_title).getError().toString().contains("60"));

        // Server field names differ from view ids: categoryId marks the sub-category spinner and
        // openDays marks the duration label.
        form.showServerSideValidationError(new FieldValidationException("categoryId", "Valitse alaosasto."));
        assertTrue(marked(R.id.item_sub_category));
        form.showServerSideValidationError(new FieldValidationException("openDays", "Ilmoitusaika"));
        assertTrue(marked(R.id.duration_label));
        // paymentMethods has no mark of its own; its message appears as text in the window once
        // the main looper has run the posted work.
        form.showServerSideValidationError(new FieldValidationException("paymentMethods", "Valitse maksutapa."));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(form.getWindow().getDecorView(), "Valitse maksutapa."));
    }

    @Test
    public void failedUploadMarksOnlyThatPhoto() throws Exception {
        final ImagesUploader uploader = (ImagesUploader) form.findViewById(R.id.images_uploader);
        // The good photo is uploaded first, and its server id is kept for the check after
        // recreation.
        addPhoto(form, photo(new File(form.getCacheDir(), "good.jpg")));
        int goodId = uploadedId(uploader, 0);
        // This Uri names a file that was never written, so its upload fails.
        addPhoto(form, Uri.fromFile(new File(form.getCacheDir(), "missing.jpg")));
        waitUntil("failed upload marked", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((UploadedImage) uploader.getChildAt(1)).hasError();
            }
        });
        assertTrue(uploader.getChildAt(1).findViewById(R.id.error_state).isShown());
        assertFalse(uploader.getChildAt(0).findViewById(R.id.error_state).isShown());
        // The Uri list holds only the photo that uploaded.
        assertEquals(1, uploader.getImageUriList().size());

        // After a recreation the good photo is still not painted as failed, and keeps its server
        // id for a later remove or rotate.
        form = controller.recreate().get();
        View restored = ((ImagesUploader) form.findViewById(R.id.images_uploader)).getChildAt(0);
        assertFalse(((UploadedImage) restored).hasError());
        assertEquals(goodId, restored.getId());
        View edit = restored.findViewById(R.id.edit_container);
        // The restored photo's edit area must not take the red error colour.
        assertFalse(((ColorDrawable) edit.getBackground()).getColor() == form.getResources().getColor(R.color.huutonet_red));
    }

    @Test
    public void priceSetWithThreeDecimalsKeepsTwo() {
        CurrencyField price = (CurrencyField) form.findViewById(R.id.item_starting_price);
        // Three decimals set on the field display as "12,34": a comma as separator, with the third
        // decimal dropped.
        price.setText("12.345");
        assertEquals("12,34", price.getText().toString());
    }

    private EditText edit(int id) {
        View view = form.findViewById(id);
        // LimitedTextField and CurrencyField wrap an EditText with the id edittext, while a plain
        // EditText is returned as it is.
        return view instanceof EditText ? (EditText) view : (EditText) view.findViewById(R.id.edittext);
    }

    /** Whether a FormSpinner or a DynamicFormLabel shows its error mark. */
    private boolean marked(int id) {
        View view = form.findViewById(id);
        // A FormSpinner shows its error as the child error, and a label as error_icon.
        return view.findViewById(view instanceof FormSpinner ? R.id.error : R.id.error_icon).getVisibility() == View.VISIBLE;
    }
}
