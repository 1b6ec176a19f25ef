package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.GregorianCalendar;

/**
 * Stand-in for the date dialog of the AOSP datetimepicker library, written from its callers
 * (DateTimePicker), not from the original library. It shows the framework date dialog and hands
 * the chosen date to the listener on OK. Month is 0-based, as in Calendar.
 */
public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener callback;

    public static DatePickerDialog newInstance(OnDateSetListener callback, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.callback = callback;
        Bundle args = new Bundle();
        args.putInt("year", year);
        args.putInt("month", monthOfYear);
        args.putInt("day", dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Limits the dates offered to 1 January of minYear through 31 December of maxYear.
     */
    public void setYearRange(int minYear, int maxYear) {
        getArguments().putInt("minYear", minYear);
        getArguments().putInt("maxYear", maxYear);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(),
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The listener is not kept when the fragment is recreated.
                        if (callback != null) {
                            callback.onDateSet(DatePickerDialog.this, year, month, dayOfMonth);
                        }
                    }
                }, args.getInt("year"), args.getInt("month"), args.getInt("day"));
        if (args.containsKey("minYear")) {
            DatePicker picker = dialog.getDatePicker();
            picker.setMinDate(new GregorianCalendar(args.getInt("minYear"), 0, 1).getTimeInMillis());
            picker.setMaxDate(new GregorianCalendar(args.getInt("maxYear"), 11, 31).getTimeInMillis());
        }
        return dialog;
    }
}
