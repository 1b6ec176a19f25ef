/*
 * Edits a weekly time filter for the caller and returns it as a result. The incoming "week",
 * "start" and "end" extras fill seven day check boxes and two TimePicker views. On submit it
 * checks that at least one day is ticked and that start is before end, then returns the same three
 * extras with RESULT_OK. Times travel as "HH:MM:SS" strings, with the start picker's seconds
 * forced to 0 and the end picker's to 59.
 */
package com.velnotix.yisuobao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.snackbar.Snackbar;

public class TimeFilterPickerActivity extends BaseActivity
		implements View.OnClickListener
{

	private TimePicker startPicker, endPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_filter_picker);
		Intent intent = getIntent();

		boolean[] week = intent.getBooleanArrayExtra("week");
		// Only an array of exactly seven flags is applied, index 0 to week0 through index 6 to
		// week6; any other length leaves the boxes as the layout sets them.
		if (week.length == 7) {
			((CheckBox) findViewById(R.id.week0)).setChecked(week[0]);
			((CheckBox) findViewById(R.id.week1)).setChecked(week[1]);
			((CheckBox) findViewById(R.id.week2)).setChecked(week[2]);
			((CheckBox) findViewById(R.id.week3)).setChecked(week[3]);
			((CheckBox) findViewById(R.id.week4)).setChecked(week[4]);
			((CheckBox) findViewById(R.id.week5)).setChecked(week[5]);
			((CheckBox) findViewById(R.id.week6)).setChecked(week[6]);
		}

		try {
			String start = intent.getStringExtra("start");
			startPicker = (TimePicker) findViewById(R.id.share_start);
			// Characters 0–1 are read as hours and 3–4 as minutes, so "08:30:00" gives 8 and 30. A
			// missing or short extra throws inside the try and is swallowed, which leaves the
			// picker at its initial 00:00:00.
			startPicker.setTime(Integer.parseInt(start.substring(0, 2)), Integer.parseInt(start.substring(3, 5)));
			startPicker.setSs(0);
		} catch (Exception e) {
		}
		try {
			String end = intent.getStringExtra("end");
			endPicker = (TimePicker) findViewById(R.id.share_end);
			// Seconds first, so that setTime draws them and a bad extra still ends at :59.
			endPicker.setSs(59);
			endPicker.setTime(Integer.parseInt(end.substring(0, 2)), Integer.parseInt(end.substring(3, 5)));
		} catch (Exception e) {
		}

	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
			case R.id.title_bar_left:
				onBackPressed();
				break;
			case R.id.submit:
				boolean week[] = new boolean[]{
					((CheckBox) findViewById(R.id.week0)).isChecked(),
					((CheckBox) findViewById(R.id.week1)).isChecked(),
					((CheckBox) findViewById(R.id.week2)).isChecked(),
					((CheckBox) findViewById(R.id.week3)).isChecked(),
					((CheckBox) findViewById(R.id.week4)).isChecked(),
					((CheckBox) findViewById(R.id.week5)).isChecked(),
					((CheckBox) findViewById(R.id.week6)).isChecked()
				};
				// A single ticked day is enough, so the loop stops at the first true flag.
				boolean weekEmpty = true;
				for (int i = 0; i < 7; ++i) {
					if (week[i]) {
						weekEmpty = false;
						break;
					}
				}
				if (weekEmpty) {
					Snackbar.make(v, R.string.week_empty, Snackbar.LENGTH_LONG).show();
					return;
				}
				String start = startPicker.getTime();
				String end = endPicker.getTime();
				// Both strings are zero-padded "HH:MM:SS", so string order matches time order.
				// "09:00:00" against "08:59:59" compares greater and is rejected, and equal times
				// are rejected as well.
				if (start.compareTo(end) >= 0) {
					Snackbar.make(v, R.string.time_order, Snackbar.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("week", week);
				intent.putExtra("start", start);
				intent.putExtra("end", end);
				setResult(RESULT_OK, intent);
				finish();
		}
	}

}
