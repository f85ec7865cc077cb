/*
 * Reads the publish form's widgets and turns them into data: sale-method tests based on the key of
 * the selected radio item, helpers that show and hide the soft keyboard, and createItem, which
 * copies every form field into a new Item marked as a preview. createItem expects a logged-in
 * current user and loaded server categories, since it takes the seller from UserManager and the
 * full category from ServerConfigManager.
 */
package fi.fenravo.huutonet.publish;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import fi.fenravo.huutonet.ServerConfigManager;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.model.Bids;
import fi.fenravo.huutonet.model.Category;
import fi.fenravo.huutonet.model.Item;
import fi.fenravo.huutonet.model.Questions;
import fi.fenravo.huutonet.ui.component.CheckBoxGroup;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.DateTimeSpinner;
import fi.fenravo.huutonet.ui.component.DynamicRadioGroup;
import fi.fenravo.huutonet.ui.component.FormSpinner;
import fi.fenravo.huutonet.ui.component.LimitedTextField;
import fi.fenravo.huutonet.utils.DateUtils;
import fi.fenravo.huutonet.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class FormHelper {

	public static boolean isBuyNow(DynamicRadioGroup saleMethodGroup) {
		return assertSaleMethod(saleMethodGroup, "buy-now");
	}

	public static boolean isHybrid(DynamicRadioGroup saleMethodGroup) {
		return assertSaleMethod(saleMethodGroup, "hybrid");
	}

	public static boolean isAuction(DynamicRadioGroup saleMethodGroup) {
		return assertSaleMethod(saleMethodGroup, "auction");
	}

	private static boolean assertSaleMethod(DynamicRadioGroup saleMethodGroup, String assertedId) {
		// Calling equalsIgnoreCase on the constant means a group with nothing selected, whose id
		// is null, yields false for every sale method, and letter case does not matter.
		return (assertedId != null) && (assertedId.equalsIgnoreCase(getSaleMethod(saleMethodGroup)));
	}

	public static String getSaleMethod(DynamicRadioGroup saleMethodGroup) {
		String id = null;
		// The group's items are expected to be KeyValuePairs; the key, such as "auction", is the
		// sale method id.
		KeyValuePair item = (KeyValuePair) saleMethodGroup.getSelectedItem();

		if (item != null) {
			id = item.key;
		}

		return id;
	}

	public static void openKeyboard(Context context, View view) {

		// Focus goes first so the toggled soft keyboard attaches to this view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);

		// Puts the cursor after the last character, e.g. position 3 for "abc", so typing appends.
		if (view instanceof EditText) {
			((EditText) view).setSelection(((EditText) view).getText().length());
		}

	}

	public static void hideKeyboard(Activity activity) {
		try {
			// The window token comes from the focused view, so with no focus there is nothing to
			// hide and the call is skipped; any exception is printed and swallowed.
			if (activity != null && activity.getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Item createItem(LimitedTextField title, EditText description, EditText postalCode,
			CheckBox isAbroad, CurrencyField buyNowPrice, CurrencyField minimumPrice,
			CurrencyField startingPrice, CurrencyField minimumIncrease, RadioButton setDuration,
			RadioButton setEndTime, EditText duration, DateTimeSpinner listTime, DateTimeSpinner closingTime,
			FormSpinner mainCategory, FormSpinner subCategory, FormSpinner condition,
			DynamicRadioGroup saleMethod, CheckBox allowsOffers, CheckBoxGroup deliveryMethods,
			CurrencyField deliveryPrice, EditText deliveryTerms, CheckBoxGroup paymentMethods,
			EditText paymentTerms, List<String> imageUrls) {

		Item item = new Item();
		// Flagged as full content with PREVIEW status, the item can be shown as a local preview
		// before it is published.
		item.hasFullContent = true;
		item.publishingStatus = Item.PublishingStatus.PREVIEW;

		item.title 			= title.getText().toString();
		item.description 	= description.getText().toString();
		item.isAbroad 		= isAbroad.isChecked();
		// An item abroad carries no postal code, whatever the field still holds.
		item.postalCode 	= item.isAbroad ? null : postalCode.getText().toString();
		item.buyNowPrice 	= (buyNowPrice.getDouble() != null) ? buyNowPrice.getDouble() : 0;
		item.minimumPrice 	= (minimumPrice.getDouble() != null) ? minimumPrice.getDouble() : 0;
		item.startingPrice 	= (startingPrice.getDouble() != null) ? startingPrice.getDouble() : 0;
		// With no bids yet, the current price starts at the starting price; an empty field gives
		// 0.
		item.currentPrice 	= (startingPrice.getDouble() != null) ? startingPrice.getDouble() : 0;
		item.minimumIncrease = (minimumIncrease.getDouble() != null) ? minimumIncrease.getDouble() : 0;
		// Unlike the other prices, the delivery price is copied without a 0 default.
		item.deliveryPrice 	= deliveryPrice.getDouble();
		item.deliveryTerms 	= deliveryTerms.getText().toString();
		item.paymentTerms 	= paymentTerms.getText().toString();
		item.offersAllowed 	= allowsOffers.isChecked();

		// atype "1" means a duration: listing starts now and closes openDays later, e.g. "7"
		// closes seven days from now, while unparsable text gives 0 days so closing equals listing
		// time. atype "2" takes both times from the spinners. With neither radio checked these
		// fields are left unset here.
		if (setDuration.isChecked()) {
			item.atype 		= "1";
			item.openDays 	= NumberUtils.toInt(duration.getText().toString(), 0);
			DateTime start 	= DateTime.now();
			item.listTime 	= DateUtils.convertToISO(start);
			item.closingTime = DateUtils.convertToISO(start.plusDays(item.openDays));
		} else if (setEndTime.isChecked()) {
			item.atype 		= "2";
			item.listTime 	= listTime.getDateTime();
			item.closingTime = closingTime.getDateTime();
		}

		Category category = (Category) mainCategory.getSelectedItem();
		if (category != null) {
			// The selected main-category entry supplies both levels: its parent id becomes the
			// main category and its own id the section category.
			item.mainCategoryId = category.getParentId();
			item.sectionCategoryId = category.id;
		}

		category = (Category) subCategory.getSelectedItem();
		if (category != null) {
			item.subCategoryId = category.id;
			// The full Category object is looked up from the server configuration by id rather
			// than taken from the spinner.
			item.category = ServerConfigManager.getInstance().getCategories().findCagetoryById(category.id);
		}

		KeyValuePair kv = (KeyValuePair) condition.getSelectedItem();
		if (kv != null) {
			item.condition = kv.key;
		}

		kv = (KeyValuePair) saleMethod.getSelectedItem();
		if (kv != null) {
			item.saleMethod = kv.key;
		}

		// A null selection leaves the item's method list untouched.
		ArrayList<String> selectedItems = deliveryMethods.getSelectedItems();
		if (selectedItems != null) {
			item.deliveryMethods = selectedItems;
		}

		selectedItems = paymentMethods.getSelectedItems();
		if (selectedItems != null) {
			item.paymentMethods = selectedItems;
		}

		if (imageUrls != null) {
			for (String url : imageUrls) {
				item.addImageUrl(url);
			}
		}

		// Preview defaults for a fresh listing: a single unit, no bidders, empty bid and question
		// lists, and an empty seller link.
		item.quantity = 1;
		item.status = "preview";
		item.bidderCount = 0;

		item.bids = new Bids();
		item.bids.bids = Collections.emptyList();
		item.questions = new Questions();
		item.questions.questions = Collections.emptyList();

		if (item.links == null) {
			item.links = item.new Links();
		}
		item.links.seller = "";

		// Seller fields come from the current user, who must be logged in.
		item.sellerInfo = UserManager.getInstance().getCurrentUser();
		item.sellerId = UserManager.getInstance().getCurrentUser().id;
		item.seller = UserManager.getInstance().getCurrentUser().username;

		return item;
	}

}
