package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the clock view of the AOSP datetimepicker library, written from its callers
 * (DateTimePicker, TimePicker), not from the original library. The callers only name the type, so
 * this is a plain frame that TimePickerDialog puts the framework time picker in.
 */
public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
