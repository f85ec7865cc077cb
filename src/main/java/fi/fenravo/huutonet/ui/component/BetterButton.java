/*
 * Button that marks itself pressed as soon as a finger touches down, leaving the rest of touch
 * handling, including the click, to Button.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class BetterButton extends Button {

    public BetterButton(Context context) {
        super(context, null);
    }

    public BetterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BetterButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only the down action is handled here; later events and the return value come from
        // Button.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            setPressed(true);
        }
        return super.onTouchEvent(motionEvent);
    }
}
