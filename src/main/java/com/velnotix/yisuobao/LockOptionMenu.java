/*
 * Bottom-sheet dialog that lists scanned BLE devices and reports the one the user taps. The
 * constructor sorts a copy of the device list by signal strength and builds one row per device
 * inside a scrolling column under a header. Each row stores its BleDevice as its tag, and onClick
 * reads that tag back, passes the device to the Callback, then closes the sheet. The lock map is
 * only used to swap a device's serial for a saved lock name.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pribelix.dbnc.common.ViewExtKt;
import com.velnotix.elocsdk.ble.BleDevice;
import com.velnotix.elocsdk.data.Lock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

class LockOptionMenu extends BottomSheetDialog implements View.OnClickListener
{
	/**
	 * Maps a serial number to a known lock. It may be null, in which case every row shows the raw
	 * serial.
	 */
	private final HashMap<String,Lock> lockMap;
	private final Callback callback;
	public LockOptionMenu(Context context, ArrayList<BleDevice> lockList, HashMap<String,Lock> map, Callback callback)
	{
		super(context);
		this.lockMap=map;
		this.callback=callback;
		ScrollView scrollView=new ScrollView(context);
		LinearLayout itemContainer=new LinearLayout(context);
		scrollView.addView(itemContainer);
		itemContainer.setOrientation(LinearLayout.VERTICAL);
		itemContainer.addView(generateHeader(context,context.getString(R.string.ble_scan_result)));
		// Sorting a copy leaves the caller's list in its own order.
		BleDevice[] arr=lockList.toArray(new BleDevice[0]);
		// strongest signal first
		Arrays.sort(arr,new Comparator<BleDevice>(){
			@Override
			public int compare(BleDevice o1,BleDevice o2)
			{
				// With RSSI values of -40 and -70 this returns -70 - (-40) = -30, so the -40
				// device comes first.
				return o2.getRssi()-o1.getRssi();
			}
		});
		for(BleDevice lock:arr){
			itemContainer.addView(generateItem(context,lock));
		}
		setContentView(scrollView);
	}

	/**
	 * Static so other sheets can reuse the same header style without an instance.
	 */
	static TextView generateHeader(Context context, CharSequence text){
		TextView textView=new TextView(context);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.sheet_header_font));
		textView.setTextColor(context.getResources().getColor(R.color.black_light));
		textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		int margin=Tools.dp2px(16,context);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.sheet_header_height),
				Gravity.START);
		lp.setMargins(margin,0,margin,0);
		textView.setLayoutParams(lp);
		return textView;
	}

	private ImageView generateIcon(Context context,int res){
		ImageView icon=new ImageView(context);
		icon.setImageResource(res);
		int size= Tools.dp2px(24,context);
		int margin=Tools.dp2px(16,context);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(size,size, Gravity.START|Gravity.CENTER_VERTICAL);
		lp.setMargins(margin,0,margin,0);
		icon.setLayoutParams(lp);
		return icon;
	}

	private TextView generateText(Context context,CharSequence text){
		TextView textView=new TextView(context);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.sheet_item_font));
		textView.setTextColor(context.getResources().getColor(R.color.black_normal));
		textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		int margin=Tools.dp2px(72,context);
		// Fills the row and is indented 72dp so it begins past the 24dp icon at its 16dp margin.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(margin,0,margin,0);
		textView.setLayoutParams(lp);
		return textView;
	}

	private TextView generateRssi(Context context,int rssi){
		TextView textView=new TextView(context);
		textView.setText(String.valueOf(rssi));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,context.getResources().getDimension(R.dimen.sheet_item_font));
		textView.setTextColor(context.getResources().getColor(R.color.black_normal));
		textView.setGravity(Gravity.END|Gravity.CENTER_VERTICAL);
		int margin=Tools.dp2px(16,context);
		// Fills the row like the title and aligns its text to the end, so the number sits at the
		// right over the same area.
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		lp.setMargins(margin,0,margin,0);
		textView.setLayoutParams(lp);
		return textView;
	}

	private FrameLayout generateItem(Context context,BleDevice lockInfo){
		FrameLayout item=new FrameLayout(context);
		// The tag is what onClick uses to find which device was tapped.
		item.setTag(lockInfo);
		ViewExtKt.setBackgroundRipple(item,context);
		item.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				context.getResources().getDimensionPixelSize(R.dimen.sheet_item_height),
				Gravity.START));
		item.addView(generateIcon(context,R.drawable.lock_item_index_on));
		Lock lock;
		String title=null;
		// The lookup is done only when a map exists. Title stays null when the serial is not in
		// the map.
		if(lockMap!=null && (lock=lockMap.get(lockInfo.getSn()))!=null){
			title=lock.getName();
		}
		item.addView(generateText(context,title==null?lockInfo.getSn():title));
		item.addView(generateRssi(context,lockInfo.getRssi()));
		item.setOnClickListener(this);
		return item;
	}

	@Override
	public void onClick(View v)
	{
		Object tag=v.getTag();
		// Any view without a BleDevice tag is ignored and the sheet stays open.
		if(tag instanceof BleDevice){
			callback.onSelect((BleDevice)tag);
			// The callback runs before the dialog closes.
			dismiss();
		}
	}

	interface Callback{
		void onSelect(BleDevice lockInfo);
	}
}
