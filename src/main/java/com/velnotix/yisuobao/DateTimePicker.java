/*
 * A text view that shows a date and time from its own Gregorian calendar as "yyyy-MM-dd HH:mm" and
 * lets the user change it by tapping. A tap opens a date dialog, and choosing a date then opens a
 * time dialog. Each constructor creates the calendar at the current moment before init runs, so
 * the text is filled right away. Callers read the value back through getCalendar or getTimeStamp,
 * and shift it with add, which also redraws the text.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimePicker extends AppCompatTextView {

    /**
     * Holds the shown value. setTimeInMillis, add and the dialogs change it, and getCalendar hands
     * out this same instance, so a change made through it shows only after refreshTime.
     */
    private GregorianCalendar calendar;

    public DateTimePicker(Context context) {
        super(context);
        // The calendar has to exist before init, because init calls refreshTime, which formats it.
        calendar = new GregorianCalendar();
        init();
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        calendar = new GregorianCalendar();
        init();
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        calendar = new GregorianCalendar();
        init();
    }

    public void init() {
        refreshTime();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show();
            }
        });
    }

    public void refreshTime() {
        // Locale.US keeps the digits and separators the same on any device locale. HH gives a
        // 24-hour clock, which matches the time dialog.
        setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(calendar.getTime()));
    }

    public void setTimeInMillis(long timeInMillis) {
        // Only the calendar changes here; the shown text stays until refreshTime or add is called.
        calendar.setTimeInMillis(timeInMillis);
    }

    /**
     * field is a Calendar constant. For example, adding 1 to DAY_OF_MONTH on the last day of a
     * month moves to the first day of the next month and keeps the hour and minute.
     */
    public void add(int field, int amount) {
        calendar.add(field, amount);
        refreshTime();
    }

    public void show() {
        // The date dialog opens on the calendar's current year, zero-based month and day.
        DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
                // Setting year, month and day leaves hour and minute as they were, so the time
                // dialog opens on the earlier time. The text is redrawn only in onTimeSet, so a
                // new date shows once a time is chosen.
                calendar.set(year, month, dayOfMonth);
                TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        refreshTime();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                // The host context must be a FragmentActivity, or this cast throws a
                // ClassCastException.
                tpd.show(((FragmentActivity) getContext()).getFragmentManager(), "time_picker");
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setYearRange(1985, 2028);
        dialog.show(((FragmentActivity) getContext()).getFragmentManager(), "date_picker");
    }

    public GregorianCalendar getCalendar() {
        return calendar;
    }

    public long getTimeStamp() {
        // Gives seconds; integer division drops the milliseconds, so 1500 ms becomes 1.
        return calendar.getTimeInMillis() / 1000;
    }
}
