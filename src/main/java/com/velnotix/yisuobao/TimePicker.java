/*
 * Text view that displays a stored hour, minute and second as "HH:MM:SS". Tapping it opens a
 * 24-hour radial picker dialog preset to the current hour and minute. The picked values go through
 * setTime, which redraws the text. Seconds are changed only by setSs and are never offered in the
 * dialog.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import java.util.Locale;

public class TimePicker extends AppCompatTextView
{

	/**
	 * No range checks are made, so whatever setTime or setSs receives is formatted as given.
	 */
	int hh = 0, mm = 0, ss = 0;

	public TimePicker(Context context)
	{
		super(context);
		init();
	}

	public TimePicker(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public TimePicker(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init()
	{
		refreshTime();
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				show();
			}
		});
	}

	public void refreshTime()
	{
		setText(getTime());
	}

	public void show()
	{
		// The view's context is cast to FragmentActivity to obtain its fragment manager, so this
		// view must live in such an activity or the tap throws ClassCastException.
		TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
			{
				setTime(hourOfDay, minute);
			}
		}, hh, mm, true)
			.show(((FragmentActivity) getContext()).getFragmentManager(), "time_picker");
	}

	public void setTime(int hh, int mm)
	{
		this.hh = hh;
		this.mm = mm;
		refreshTime();
	}

	/**
	 * No redraw happens here, so a new second only becomes visible on the next setTime or
	 * refreshTime.
	 */
	public void setSs(int ss)
	{
		this.ss = ss;
	}

	public String getTime()
	{
		return String.format(Locale.US, "%02d:%02d:%02d", hh, mm, ss);
	}
}
