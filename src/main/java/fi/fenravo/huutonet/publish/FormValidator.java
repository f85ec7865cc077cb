/*
 * Checks the publish form before an item is built: validateItem clears earlier error marks, runs
 * each rule in form order, marks every failing field and moves focus or requests on-screen display
 * only for the first failure, then reports whether all rules passed. setError maps a field name
 * string to the matching view under a root view and marks it. The small isEmpty, isItemSelected
 * and length helpers hold the text and selection tests the rules share.
 */
package fi.fenravo.huutonet.publish;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.ui.component.CheckBoxGroup;
import fi.fenravo.huutonet.ui.component.CurrencyField;
import fi.fenravo.huutonet.ui.component.DateTimeSpinner;
import fi.fenravo.huutonet.ui.component.DynamicFormLabel;
import fi.fenravo.huutonet.ui.component.DynamicRadioGroup;
import fi.fenravo.huutonet.ui.component.FormSpinner;
import fi.fenravo.huutonet.ui.component.LimitedTextField;
import fi.fenravo.huutonet.utils.NumberUtils;

public class FormValidator {

	public static boolean validateItem(Context context,

			LimitedTextField itemTitle, EditText itemDescription, EditText itemPostalCode, CheckBox itemIsAbroad,
			CurrencyField itemBuyNowPrice,
			CurrencyField itemMinimumPrice, CurrencyField itemStartingPrice,
			CurrencyField itemMinimumIncrease, RadioButton durationSetsEndTime,
			RadioButton endTimeSetsDuration, EditText itemDuration, DateTimeSpinner itemListTime,
			DateTimeSpinner itemClosingTime, FormSpinner itemMainCategory, FormSpinner itemSubCategory,
			FormSpinner itemCondition, DynamicFormLabel itemConditionLabel,
			DynamicRadioGroup itemSaleMethod, DynamicFormLabel itemSaleMethodLabel,
			DynamicFormLabel itemDurationLabel, CheckBoxGroup itemDeliveryMethods,
			CurrencyField itemDeliveryPrice, EditText itemDeliveryTerms, CheckBoxGroup itemPaymentMethods,
			EditText itemPaymentTerms) {

		// Set by the first failing rule; later rules check it so that only the first error takes
		// focus or is requested on screen, while every failing field is still marked.
		boolean hasErrors = false;

		// Clear previous errors and focus from elements that are going to get validated
		itemTitle.setError(null);
		itemMainCategory.setError(false);
		itemSubCategory.setError(false);
		itemDescription.setError(null);
		itemPostalCode.setError(null);
		itemSaleMethodLabel.setError(false);
		itemDurationLabel.setError(false);
		itemDuration.setError(null);
		itemStartingPrice.setError(null);
		itemMinimumIncrease.setError(null);
		itemBuyNowPrice.setError(null);
		itemMinimumPrice.setError(null);
		itemDeliveryPrice.setError(null);
		itemConditionLabel.setError(false);
		itemDeliveryTerms.setError(null);
		itemPaymentTerms.setError(null);

		// Focus is cleared so a requestFocus below lands on the first failing field rather than
		// staying where the user was.
		itemTitle.clearFocus();
		itemDescription.clearFocus();
		itemPostalCode.clearFocus();
		itemDuration.clearFocus();
		itemStartingPrice.clearFocus();
		itemMinimumIncrease.clearFocus();
		itemBuyNowPrice.clearFocus();
		itemMinimumPrice.clearFocus();
		itemDeliveryPrice.clearFocus();
		itemDeliveryTerms.clearFocus();
		itemPaymentTerms.clearFocus();

		// Validations --------------

		// Title empty?
		if (isEmpty(itemTitle)) {
			itemTitle.setError(context.getString(R.string.error_field_value_missing));
			// Title is checked first, so it takes focus whenever it fails.
			itemTitle.requestFocus();
			hasErrors = true;
		}
		// Main category?
		if (!isItemSelected(itemMainCategory)) {
			itemMainCategory.setError(true);
			if (!hasErrors) {
				itemMainCategory.requestRectangleOnScreen();
			}
			hasErrors = true;
		}
		// Section category?
		if (!isItemSelected(itemSubCategory)) {
			itemSubCategory.setError(true);
			if (!hasErrors) {
				itemSubCategory.requestRectangleOnScreen();
			}
			hasErrors = true;
		}
		// Description empty?
		if (isEmpty(itemDescription)) {
			itemDescription.setError(context.getString(R.string.error_field_value_missing));

			if (!hasErrors) {
				itemDescription.requestFocus();
			}
			hasErrors = true;
		}
		// Postal code empty or not exactly 5 characters?
		if (!itemIsAbroad.isChecked() && (!isNotEmpty(itemPostalCode) || (!isMinLength(itemPostalCode, 5) || !isMaxLength(itemPostalCode, 5)))) {
			itemPostalCode.setError(context.getString(!isNotEmpty(itemPostalCode) ? R.string.error_field_value_missing : R.string.error_postal_code_invalid));

			if (!hasErrors) {
				itemPostalCode.requestFocus();
			}
			hasErrors = true;
		}
		// Sale method?
		if (!isItemSelected(itemSaleMethod)) {
			itemSaleMethodLabel.setError(true);
			if (!hasErrors) {
				itemSaleMethodLabel.requestRectangleOnScreen();
			}
			hasErrors = true;
		}
		// Auction and hybrid
		if ((FormHelper.isHybrid(itemSaleMethod) || FormHelper.isAuction(itemSaleMethod))) {
			// Starting price
			if (isEmpty(itemStartingPrice)) {
				itemStartingPrice.setError(context.getString(R.string.error_field_value_missing));
				if (!hasErrors) {
					itemStartingPrice.requestFocus();
				}
				hasErrors = true;
			}
			// Minimum increase
			float minIncrease = NumberUtils.toFloat(itemMinimumIncrease.getText().toString(), 0);
			if ((isEmpty(itemMinimumIncrease) || minIncrease <= 0) && isHuutoPlusUser()) {
				itemMinimumIncrease.setError(context.getString(R.string.error_field_value_missing));
				if (!hasErrors) {
					itemMinimumIncrease.requestFocus();
				}
				hasErrors = true;
			}
		}

		// Buy now / hybrid
		if ((FormHelper.isHybrid(itemSaleMethod) || FormHelper.isBuyNow(itemSaleMethod)) && isEmpty(itemBuyNowPrice)) {
			itemBuyNowPrice.setError(context.getString(R.string.error_field_value_missing));
			if (!hasErrors) {
				itemBuyNowPrice.requestFocus();
			}
			hasErrors = true;
		}

		// Hybrid, buy now price >= starting price + min increase
		if (FormHelper.isHybrid(itemSaleMethod)) {
			// Empty or unparsable prices count as 0. For example, starting price 10 and increase 1
			// need a buy-now price of at least 11, so 10.50 is rejected.
			float startingPrice = NumberUtils.toFloat(itemStartingPrice.getText().toString(), 0);
			float minIncrease = NumberUtils.toFloat(itemMinimumIncrease.getText().toString(), 0);
			float buyNow = NumberUtils.toFloat(itemBuyNowPrice.getText().toString(), 0);

			if (buyNow < (startingPrice + minIncrease)) {
				itemBuyNowPrice.setError(context.getString(R.string.error_buynowprice_too_low));
				if (!hasErrors) {
					itemBuyNowPrice.requestFocus();
				}
				hasErrors = true;
			}
		}

		// Row 0 of ConditionListAdapter carries this same key and label; a spinner still on it
		// counts as no condition, matched through KeyValuePair.equals.
		KeyValuePair nullPlaceHolder = new KeyValuePair("choose", context.getResources().getString(R.string.choose));
		// Condition?
		if (!isItemSelected(itemCondition) || itemCondition.getSelectedItem().equals(nullPlaceHolder)) {
			itemConditionLabel.setError(true);
			if (!hasErrors) {
				itemConditionLabel.requestRectangleOnScreen();
			}
			hasErrors = true;
		}

		// Duration chosen but empty?
		if (durationSetsEndTime.isChecked() && isEmpty(itemDuration)) {
			itemDurationLabel.setError(true);
			if (!hasErrors) {
				itemDurationLabel.requestRectangleOnScreen();
			}
			hasErrors = true;
		}

		// Duration out of range
		int duration = NumberUtils.toInt(itemDuration.getText().toString(), Integer.MAX_VALUE); // default to MAX to make validation fail
		// The allowed maximum comes from the current user's configuration for the selected sale
		// method; 0 or negative days always fail.
		if (durationSetsEndTime.isChecked() && isNotEmpty(itemDuration) && (duration <= 0 || duration > getOpenDaysMax(itemSaleMethod))) {
			itemDurationLabel.setError(true);
			if (!hasErrors) {
				itemDurationLabel.requestRectangleOnScreen();
			}
			hasErrors = true;
		}

		// Duration or end time checkboxes not yet chosen
		if (!durationSetsEndTime.isChecked() && !endTimeSetsDuration.isChecked()) {
			itemDurationLabel.setError(true);
			if (!hasErrors) {
				itemDurationLabel.requestRectangleOnScreen();
			}
			hasErrors = true;
		}

		// True only when no rule failed.
		return !hasErrors;
	}

	// Use setError if we know which field the error is related to
	public static boolean setError(View rootView, String field, String errorText) {

		// Field names match case-insensitively; an unknown or null name returns false so the
		// caller can show the message some other way.
		if (field == null)
			return false;

		if (field.equalsIgnoreCase("title")) {
			LimitedTextField itemTitle = (LimitedTextField) rootView.findViewById(R.id.item_title);
			itemTitle.setError(errorText);
			itemTitle.requestFocus();
			return true;
		}
		// Both category names mark the section spinner; spinners and labels get only an error
		// flag, not the text, and take no focus.
		if (field.equalsIgnoreCase("mainCategoryId") || field.equalsIgnoreCase("sectionCategoryId")) {
			((FormSpinner) rootView.findViewById(R.id.item_section_category)).setError(true);
			return true;
		}
		if (field.equalsIgnoreCase("categoryId")) {
			((FormSpinner) rootView.findViewById(R.id.item_sub_category)).setError(true);
			return true;
		}
		if (field.equalsIgnoreCase("description")) {
			EditText itemDescription = (EditText) rootView.findViewById(R.id.item_description);
			itemDescription.setError(errorText);
			itemDescription.requestFocus();
			return true;
		}
		if (field.equalsIgnoreCase("postalCode")) {
			EditText itemPostalCode = (EditText) rootView.findViewById(R.id.item_postal_code);
			itemPostalCode.setError(errorText);
			itemPostalCode.requestFocus();
			return true;
		}
		if (field.equalsIgnoreCase("saleMethod")) {
			((DynamicFormLabel) rootView.findViewById(R.id.sale_method_label)).setError(true);
			return true;
		}
		if (field.equalsIgnoreCase("startingPrice")) {
			CurrencyField itemStartingPrice = (CurrencyField) rootView.findViewById(R.id.item_starting_price);
			itemStartingPrice.setError(errorText);
			itemStartingPrice.requestFocus();
			return true;
		}
		if (field.equalsIgnoreCase("minimumIncrease")) {
			CurrencyField itemMinimumIncrease = (CurrencyField) rootView.findViewById(R.id.item_minimum_increase);
			itemMinimumIncrease.setError(errorText);
			itemMinimumIncrease.requestFocus();
			return true;
		}
		if (field.equalsIgnoreCase("buyNowPrice")) {
			CurrencyField itemBuyNowPrice = (CurrencyField) rootView.findViewById(R.id.item_buy_now_price);
			itemBuyNowPrice.setError(errorText);
			itemBuyNowPrice.requestFocus();
			return true;
		}
		if (field.equalsIgnoreCase("openDays")) {
			((DynamicFormLabel) rootView.findViewById(R.id.duration_label)).setError(true);
			return true;
		}
		if (field.equalsIgnoreCase("mainCategoryId")) {
			((DynamicFormLabel) rootView.findViewById(R.id.duration_label)).setError(true);
			return true;
		}
		return false;
	}

	private static boolean isHuutoPlusUser() {
		// Reads the current user's flag, so a logged-in user is expected.
		return UserManager.getInstance().getCurrentUser().isHuutoPlusUser();
	}

	private static int getOpenDaysMax(DynamicRadioGroup saleMethodRadios) {
		// With no sale method selected the key passed to the user config is null.
		String saleMethod = FormHelper.getSaleMethod(saleMethodRadios);
		return UserManager.getInstance().getCurrentUser().userConfig.getOpenDaysMax(saleMethod);
	}

	public static boolean isEmpty(EditText view) {
		return TextUtils.isEmpty(view.getText().toString());
	}

	public static boolean isEmpty(LimitedTextField view) {
		return TextUtils.isEmpty(view.getText().toString());
	}

	public static boolean isEmpty(CurrencyField view) {
		return TextUtils.isEmpty(view.getText().toString());
	}

	public static boolean isNotEmpty(EditText view) {
		return !isEmpty(view);
	}

	public static boolean isNotEmpty(LimitedTextField view) {
		return !isEmpty(view);
	}

	public static boolean isNotEmpty(CurrencyField view) {
		return !isEmpty(view);
	}

	public static boolean isGreaterThan(EditText view, int amount) {
		// Unparsable text becomes Integer.MIN_VALUE, which is never greater than any amount.
		return (NumberUtils.toInt(view.getText().toString(), Integer.MIN_VALUE) > amount);
	}

	/**
	 * A spinner counts as selected whenever it holds any item, placeholder included; the condition
	 * check adds its own placeholder test.
	 */
	public static boolean isItemSelected(FormSpinner view) {
		return view.getSelectedItem() != null;
	}

	public static boolean isItemSelected(Spinner view) {
		return view.getSelectedItem() != null;
	}

	public static boolean isItemSelected(DynamicRadioGroup view) {
		return view.getSelectedItem() != null;
	}

	public static boolean isMinLength(EditText view, int length) {
		// Both length checks trim first, so surrounding spaces do not count.
		return view.getText().toString().trim().length() >= length;
	}

	public static boolean isMaxLength(EditText view, int length) {
		return view.getText().toString().trim().length() <= length;
	}

}
