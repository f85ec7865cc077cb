/*
 * Lets the user pick a date and a time by tapping two text views that open the system date and
 * time picker dialogs. One DateTime value holds the current choice. Each dialog callback rebuilds
 * it with the other half kept, and setDateTime refreshes both labels. getDateTime returns it as a
 * timestamp string with the zone offset, and the value is saved and restored across instance
 * state.
 */
package fi.fenravo.huutonet.ui.component;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import fi.fenravo.huutonet.R;

import org.joda.time.DateTime;

/**
 * Date and time spinner
 */
public class DateTimeSpinner extends LinearLayout implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener {

    private TextView datePicker;
    private TextView timePicker;

    /**
     * Holds the current choice; it starts at the current moment, and every change goes through
     * setDateTime.
     */
    private DateTime value;

    public DateTimeSpinner(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public DateTimeSpinner(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.component_datetime_spinner, this);

        value = new DateTime();

        // Both fields must be set before setDateTime is called on the next line, because it writes
        // into them.
        datePicker = (TextView) findViewById(R.id.date_picker);
        timePicker = (TextView) findViewById(R.id.time_picker);

        setDateTime(DateTime.now());

        datePicker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePickerDialog months are zero-based
                new DatePickerDialog(getContext(), DateTimeSpinner.this, value.getYear(), value.getMonthOfYear() - 1, value.getDayOfMonth()).show();
            }
        });

        timePicker.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens at the current hour and minute, and uses a 24-hour clock when
                // the device setting asks for one.
                new TimePickerDialog(getContext(), DateTimeSpinner.this,
                        value.getHourOfDay(),
                        value.getMinuteOfHour(),
                        DateFormat.is24HourFormat(getContext())).show();
            }
        });
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The dialog month is turned back into a 1-based month, so a dialog value of 2 becomes 3.
        // Hour and minute come from the old value, while seconds and milliseconds are reset to
        // zero.
        setDateTime(new DateTime(year,
                month + 1,
                dayOfMonth,
                value.hourOfDay().get(),
                value.minuteOfHour().get()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Date parts come from the old value; only the hour and minute change, and seconds are
        // reset to zero.
        setDateTime(new DateTime(value.getYear(), value.getMonthOfYear(), value.getDayOfMonth(), hourOfDay, minute));
    }

    public void setDateTime(DateTime dateTime) {
        this.value = dateTime;

        datePicker.setText(value.toString("dd.MM.yy"));
        timePicker.setText(value.toString("HH:mm"));
    }

    /**
     * Gives year-month-day, a 'T', time to the second, then the numeric zone offset.
     */
    public String getDateTime() { return value.toString("yyyy-MM-dd'T'HH:mm:ssZ"); }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The text views are disabled too, so taps on them stop opening the dialogs.
        datePicker.setEnabled(enabled);
        timePicker.setEnabled(enabled);
    }

    //<editor-fold desc="States">
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putString("date", datePicker.getText().toString());
        bundle.putString("time", timePicker.getText().toString());
        // Milliseconds keep the full value, not just the two label strings.
        bundle.putLong("value", value.getMillis());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            datePicker.setText(bundle.getString("date"));
            timePicker.setText(bundle.getString("time"));
            if (bundle.containsKey("value")) {
                // When "value" is present, this overwrites the label texts restored just above.
                // The value is rebuilt in the default time zone.
                setDateTime(new DateTime(bundle.getLong("value")));
            }
            state = bundle.getParcelable("instanceState");
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray container) {
        // The two text views do not save their own state, since this view's bundle already holds
        // their text.
        super.dispatchFreezeSelfOnly(container);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchThawSelfOnly(container);
    }
    //</editor-fold>
}
