/*
 * Popup window that shows a short text bubble either below an anchor view or centred in its
 * window, then dismisses itself after a delay that grows with text length. It can serve as a
 * long-click listener, showing its fixed text or else the view's String tag. Only one anchor is
 * tracked at a time: each show first cancels the previous timer and dismissal. onDismiss
 * unregisters the detach listener and clears the anchor, and detaching the anchor dismisses the
 * popup.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ToolTip extends PopupWindow implements Runnable,
	View.OnLongClickListener, View.OnAttachStateChangeListener,
	PopupWindow.OnDismissListener
{

	private final Context context;
	private String text;
	/**
	 * Non-null only while a bubble is showing; onDismiss resets it.
	 */
	private View anchor;

	public ToolTip(Context context)
	{
		this(context, null);
	}

	public ToolTip(Context context, String text)
	{
		super(context);
		this.context = context;
		this.text = text;
		setOnDismissListener(this);
	}

	public void show(View anchor, int textId)
	{
		show(anchor, context.getText(textId));
	}

	public void show(View anchor, CharSequence text)
	{
		// The timer was posted on the old anchor, so it must be removed there before the popup is
		// dismissed and reused.
		if (this.anchor != null) {
			this.anchor.removeCallbacks(this);
			dismiss();
		}
		// A popup cannot be shown on a view that has no window, so the call returns without
		// showing anything.
		if (!anchor.isAttachedToWindow()) {
			this.anchor = null;
			return;
		}
		this.anchor = anchor;
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tool_tip_bg));
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(context.getResources().getColor(R.color.white_normal));
		int padding = Tools.dp2px(16, context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// Only the text is measured, without padding, at 14sp. The x offset centres the padded
		// bubble under the anchor: with text 100 px, padding 48 px and a 168 px anchor,
		// (168-100)/2-48 = -14, so the 196 px bubble overhangs 14 px on each side.
		int width = (int) tv.getPaint().measureText(text.toString());
		tv.setPadding(padding, 0, padding, 0);
		tv.setHeight(Tools.dp2px(32, context));
		tv.setGravity(Gravity.CENTER);
		setContentView(tv);
		anchor.addOnAttachStateChangeListener(this);
		showAsDropDown(anchor, (anchor.getWidth() - width) / 2 - padding, Tools.dp2px(14, context));

		// The delay is 600 ms plus 150 ms per character, so 10 characters stay 2100 ms. It is
		// posted on the anchor so removeCallbacks can cancel it there.
		anchor.postDelayed(this, 600 + 150 * text.length());
	}

	public void showAtCenter(View anchor, CharSequence text)
	{
		if (this.anchor != null) {
			this.anchor.removeCallbacks(this);
			dismiss();
		}
		if (!anchor.isAttachedToWindow()) {
			this.anchor = null;
			return;
		}
		this.anchor = anchor;
		setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tool_tip_bg));
		TextView tv = new TextView(context);
		tv.setText(text);
		tv.setTextColor(context.getResources().getColor(R.color.white_normal));
		int padding = Tools.dp2px(16, context);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setPadding(padding, 0, padding, 0);
		tv.setHeight(Tools.dp2px(32, context));
		tv.setGravity(Gravity.CENTER);
		setContentView(tv);
		anchor.addOnAttachStateChangeListener(this);
		// Centred in the anchor's window with no offset; the anchor is used only to find that
		// window.
		showAtLocation(anchor, Gravity.CENTER, 0, 0);

		anchor.postDelayed(this, 600 + 150 * text.length());
	}

	@Override
	public void run()
	{
		dismiss();
	}

	@Override
	public void onDismiss()
	{
		// Runs after every dismiss, whether from the timer, a detach or a new show, and undoes the
		// listener added in show.
		anchor.removeOnAttachStateChangeListener(this);
		anchor = null;
	}

	@Override
	public boolean onLongClick(View v)
	{
		// The text given to the constructor wins over any tag. A non-String tag leaves the long
		// press unhandled.
		if (text != null) {
			show(v, text);
			return true;
		}
		Object tag = v.getTag();
		if (tag instanceof String) {
			show(v, (String) tag);
			return true;
		}
		return false;
	}

	@Override
	public void onViewAttachedToWindow(View v)
	{
	}

	@Override
	public void onViewDetachedFromWindow(View v)
	{
		// Dismissal follows the anchor's detachment, so the bubble never outlives the view it
		// points at.
		dismiss();
	}
}
