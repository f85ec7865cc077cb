/*
 * Unit checks on three components, built directly with the application context. DynamicRadioGroup
 * maps the checked button back to its adapter item. FlowLayout moves a child to a new line when it
 * would overflow the width. BitmapUtils.rotate swaps width and height for a quarter turn.
 */
package fi.fenravo.huutonet.ui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.utils.BitmapUtils;

/**
 * The publish form's components: the adapter-built radio group, the wrapping photo row, photo
 * rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentRulesTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void radioGroupGivesTheCheckedAdaptersItem() {
        DynamicRadioGroup group = new DynamicRadioGroup(context);
        group.setAdapter(new ArrayAdapter<String>(context, 0, new String[] {"huutokauppa", "osta heti"}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RadioButton button = new RadioButton(getContext());
                // Button ids are 100 plus the position, so check(101) selects the second item.
                button.setId(100 + position);
                button.setText(getItem(position));
                return button;
            }
        });
        // With nothing checked there is no selected item.
        assertNull(group.getSelectedItem());
        group.check(101);
        assertEquals("osta heti", group.getSelectedItem());
        // With the adapter removed, the check has no item to map to, so the result is null again.
        group.setAdapter(null);
        assertNull(group.getSelectedItem());
    }

    @Test
    public void flowLayoutWrapsChildrenThatDoNotFit() {
        FlowLayout layout = new FlowLayout(context);
        for (int i = 0; i < 3; i++) {
            layout.addView(new View(context), new FlowLayout.LayoutParams(40, 30));
        }
        // The width is exactly 100 and the height unbounded. Two 40-wide children fit at 0 and 40,
        // but the third would end at 120, so it wraps.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, 100, layout.getMeasuredHeight());
        // Two lines of height 30 give 60, and the wrapped child starts at left 0, top 30.
        assertEquals(60, layout.getMeasuredHeight());
        assertEquals(40, layout.getChildAt(1).getLeft());
        assertEquals(0, layout.getChildAt(2).getLeft());
        assertEquals(30, layout.getChildAt(2).getTop());
    }

    @Test
    public void rotatingAPhotoSwapsItsSides() {
        // A 40×20 bitmap turned 90 degrees becomes 20×40.
        Bitmap rotated = BitmapUtils.rotate(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 90);
        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
    }
}
