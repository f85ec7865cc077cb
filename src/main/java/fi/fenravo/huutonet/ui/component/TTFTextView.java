/*
 * Text view that applies a font from its XML attributes through FontHelper and always reports
 * itself as in touch mode.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import fi.fenravo.huutonet.utils.fonts.FontHelper;

public class TTFTextView extends TextView {

	public TTFTextView(Context context) {
		// Built from code there are no attributes, so FontHelper is skipped and the default font
		// stays.
		super(context, null);
	}
	
	public TTFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		FontHelper.setCustomFont(this, context, attrs); //Sets font according xml config
	}

	public TTFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		FontHelper.setCustomFont(this, context, attrs); //Sets font according xml config
	}

	@Override
	public boolean isInTouchMode() {
		// Returns true whatever the device's real input mode is.
		return true;
	}
}
