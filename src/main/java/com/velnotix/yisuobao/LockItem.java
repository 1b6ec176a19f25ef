/*
 * Row view for one lock in a list, made of an index badge, a two-tone name line and a menu button,
 * all built in code. setIndex is the main entry: it stores the position, fetches that lock from
 * DataManager, marks the badge on or off by comparing it with the default lock, and passes the
 * lock to setLock for the label. When no lock is found, setLock shows a stored or default name
 * instead and raises the flag read by isShlock. onDraw uses the stored index to draw dividers, so
 * only the first row gets a top line.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.pribelix.dbnc.common.ViewExtKt;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;

public class LockItem extends FrameLayout implements Indexable
{
	private TextView indexView;
	private TextView lockView;
	private ImageView menuView;
	private Paint mPaint;
	private int index;
	/**
	 * True only when the last setLock call got null and showed the fallback name.
	 */
	private boolean shlock=false;

	public LockItem(Context context)
	{
		super(context);
		init(context,null);
	}

	public LockItem(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		init(context,null);
	}

	public LockItem(Context context,AttributeSet attrs,int defStyleAttr)
	{
		super(context,attrs,defStyleAttr);
		init(context,null);
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public LockItem(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes)
	{
		super(context,attrs,defStyleAttr,defStyleRes);
		init(context,null);
	}

	/**
	 * Builds the three children and attaches them to this layout. Every constructor passes null
	 * for the attributes, so layout XML does not change the look.
	 */
	private void init(Context context, TypedArray attributes)
	{
		indexView=new TextView(context);
		lockView=new TextView(context);
		menuView=new ImageView(context);
		// The two ids let one shared click listener tell a row tap from a menu tap.
		setId(R.id.lock_item_layout);
		menuView.setId(R.id.lock_item_menu);
		setBackgroundResource(R.drawable.item_white_ripple);
		ViewExtKt.setBackgroundRipple(menuView,context);
		int height=Tools.dp2px(56,context);
		int index=Tools.dp2px(32,context);
		int marginIndex=Tools.dp2px(16,context);
		// The name starts 72dp from the left, clear of the 32dp badge placed with a 16dp margin.
		int marginLock=Tools.dp2px(72,context);
		int padding=Tools.dp2px(16,context);

		indexView.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		indexView.setTextColor(getResources().getColor(R.color.white_normal));
		indexView.setGravity(Gravity.CENTER);
		indexView.setPadding(0,Tools.dp2px(10,context),0,0);
		indexView.setLayoutParams(new LayoutParams(index,index,Gravity.START|Gravity.CENTER_VERTICAL));
		((LayoutParams)indexView.getLayoutParams()).setMargins(marginIndex,0,marginIndex,0);
		addView(indexView);

		lockView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
		lockView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,height,Gravity.START|Gravity.CENTER_VERTICAL));
		((LayoutParams)lockView.getLayoutParams()).setMargins(marginLock,0,marginLock,0);
		addView(lockView);

		menuView.setImageResource(R.drawable.common_menu);
		menuView.setTag(context.getString(R.string.menu));
		menuView.setPadding(padding,padding,padding,padding);
		menuView.setLayoutParams(new LayoutParams(height,height,Gravity.END|Gravity.CENTER_VERTICAL));
		addView(menuView);

		// When the hosting Context is a click listener, both the row and its menu button report to
		// it. Otherwise they are only marked clickable and nothing handles the tap.
		if(context instanceof OnClickListener){
			OnClickListener clickListener= (OnClickListener) context;
			setOnClickListener(clickListener);
			menuView.setOnClickListener(clickListener);
		}else{
			setClickable(true);
			menuView.setClickable(true);
		}

		mPaint=new Paint();
		mPaint.setColor(getResources().getColor(R.color.black_divider));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Subtracting one keeps the lines inside the canvas edge.
		int right=canvas.getWidth()-1;
		int bottom=canvas.getHeight()-1;
		// Only the first row draws a top divider, so rows stacked together never show a doubled
		// line.
		if(index==0){
			canvas.drawLine(0,0,right,0,mPaint);
		}
		canvas.drawLine(0,bottom,right,bottom,mPaint);
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public void setIndex(int index)
	{
		// Set before the lookup so onDraw and getIndex see the new position.
		this.index=index;
		DataManager dataManager=DataManager.getInstance();
		if(dataManager!=null){
			Lock lock=dataManager.getLockByIndex(index);
			setLock(lock);
			// A reference comparison, so the badge is "on" only when DataManager returns the same
			// object for both calls.
			if(lock==dataManager.getDefaultLock()){
				indexView.setBackgroundResource(R.drawable.lock_item_index_on);
			}else{
				indexView.setBackgroundResource(R.drawable.lock_item_index_off);
			}
		}
		// The badge shows the position counting from one, so index 0 reads "1".
		indexView.setText(String.valueOf(index+1));
	}

	public void setLock(Lock lock){
		String lockName;
		if(lock!=null){
			lockName=lock.getName();
			String grantFrom=lock.getGrantFrom();
			if(grantFrom!=null){
				lockName=getResources().getString(R.string.lock_format_grant,lockName,grantFrom);
			}else{
				lockName=getResources().getString(R.string.lock_format_self,lockName);
			}
			// The spans assume the formatted text starts with the lock name and has one separator
			// character after it. With the name "Door" (length 4), characters 0 to 3 get the dark
			// 16sp style and the rest, from 5 to the end, get the light colour.
			SpannableStringBuilder builder=new SpannableStringBuilder(lockName);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_normal)),0,lock.getName().length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new AbsoluteSizeSpan(Tools.sp2px(16,getContext())),0,lock.getName().length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_light)),lock.getName().length()+1,lockName.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			lockView.setLineSpacing(Tools.dp2px(2,getContext()),1.0f);
			lockView.setText(builder);
			// The row tag holds a "switch to" phrase naming this lock.
			setTag(getContext().getString(R.string.lock_switch_to,lock.getName()));
            shlock=false;
		}else{
			// A name saved under "sh_name" wins. Otherwise the string resource is used.
			lockName= KVData.getString("sh_name",getContext().getString(R.string.sh_name));
			String text=getResources().getString(R.string.lock_format_self,lockName);
			SpannableStringBuilder builder=new SpannableStringBuilder(text);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_normal)),0,lockName.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new AbsoluteSizeSpan(Tools.sp2px(16,getContext())),0,lockName.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_light)),lockName.length()+1,text.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			lockView.setLineSpacing(Tools.dp2px(2,getContext()),1.0f);
			lockView.setText(builder);
			setTag(getContext().getString(R.string.lock_switch_to,lockName));
            shlock=true;
		}
	}

	/**
	 * The same listener handles long presses on both the row and its menu button.
	 */
	public void setToolTips(ToolTip toolTip){
		setOnLongClickListener(toolTip);
		menuView.setOnLongClickListener(toolTip);
	}

	public boolean isShlock(){
	    return shlock;
    }
}
