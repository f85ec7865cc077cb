/*
 * Button that applies a font from its XML attributes through FontHelper and always reports itself
 * as in touch mode.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import fi.fenravo.huutonet.utils.fonts.FontHelper;

public class TTFButton extends BetterButton {

	public TTFButton(Context context) {
		// Built from code there are no attributes, so no custom font is applied.
		super(context, null);
	}
	public TTFButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.setCustomFont(this, context, attrs); //Sets font according xml config
	}

	public TTFButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.setCustomFont(this, context, attrs); //Sets font according xml config
	}

	@Override
	public boolean isInTouchMode() {
		// Returns true whatever the device's real input mode is.
		return true;
	}
}
