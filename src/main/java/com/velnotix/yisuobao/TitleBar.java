/*
 * Builds a title bar from a left icon, a right icon and a TextSwitcher title, laid out in a
 * FrameLayout. XML attributes give the title text, colour and size, the icons, and click or
 * long-click handlers named by method name. Those names are resolved lazily by reflection up the
 * context's wrapper chain. Where no long-click handler is named, the icon's long press goes to one
 * shared ToolTip that shows the icon's tag text. Each setTitleFrom method picks slide animations
 * before changing the title. Fixed view ids let host activities find the bar and tell its two
 * icons apart.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TitleBar extends FrameLayout
{
	/**
	 * Owned child views; each is created once in init and never replaced.
	 */
	private ImageView iconLeft, iconRight;
	private TextSwitcher textSwitcher;
	/**
	 * One popup is shared by both icons, so showing a tip on one dismisses any tip still showing
	 * on the other.
	 */
	private ToolTip toolTip;

	/**
	 * Built without attributes, the bar gets no title and no icon images, yet both icons stay
	 * visible and clickable. Its text falls back to black at 20sp.
	 */
	public TitleBar(Context context)
	{
		super(context);
		init(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// init reads everything it needs synchronously, and the title factory captures plain final
		// values, so the array can be recycled right after.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
		init(context, ta);
		ta.recycle();
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0);
		init(context, ta);
		ta.recycle();
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, defStyleRes);
		init(context, ta);
		ta.recycle();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Dismissing here keeps the popup from staying on screen after the bar's window is gone.
		if (toolTip != null) {
			toolTip.dismiss();
		}
		super.onDetachedFromWindow();
	}

	private void init(Context context, TypedArray ta)
	{
		// These fixed ids (the bar, title_bar_left, title_bar_right) are what activities' onClick
		// switches match against.
		setId(R.id.title_bar);
		setFitsSystemWindows(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			setElevation(Tools.dp2px(4, context));
		}

		toolTip = new ToolTip(context);

		iconLeft = new ImageView(context);
		iconLeft.setId(R.id.title_bar_left);
		iconRight = new ImageView(context);
		iconRight.setId(R.id.title_bar_right);
		textSwitcher = new TextSwitcher(context);
		textSwitcher.setId(R.id.title_bar_text);
		// With this off, the title set during init appears at once instead of sliding in.
		textSwitcher.setAnimateFirstView(false);

		// Attribute indices follow the order of R.styleable.TitleBar
		final int textColor = ta != null ? ta.getColor(R.styleable.TitleBar_tbTitleColor, Color.BLACK) : Color.BLACK;
		float defaultTextSize = Tools.sp2px(20, context);
		final float textSize = ta != null ? ta.getDimension(R.styleable.TitleBar_tbTitleSize, defaultTextSize) : defaultTextSize;

		// The switcher calls this factory for both of its children, so they share one style. The
		// 56dp height equals the icon size, which centres the text against the icons.
		textSwitcher.setFactory(new ViewSwitcher.ViewFactory()
		{
			@Override
			public TextView makeView()
			{
				TextView tv = new TextView(getContext());
				tv.setTextColor(textColor);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
				tv.setHeight(Tools.dp2px(56, getContext()));
				tv.setGravity(Gravity.CENTER);
				return tv;
			}
		});

		if (ta != null) {
			// The theme's ripple/selection background gives the icons touch feedback.
			TypedArray tmp = context.obtainStyledAttributes(new int[]{ android.R.attr.selectableItemBackground });
			Drawable selectableItemBackground = tmp.getDrawable(0);

			iconLeft.setBackground(selectableItemBackground);
			Drawable left = ta.getDrawable(R.styleable.TitleBar_tbIconLeft);
			if (left != null) {
				iconLeft.setImageDrawable(left);
			} else {
				iconLeft.setVisibility(INVISIBLE);
			}
			String leftOnClick = ta.getString(R.styleable.TitleBar_tbOnClickLeft);
			if (leftOnClick != null) {
				iconLeft.setOnClickListener(new DeclaredOnClickListener(iconLeft, leftOnClick));
			}
			// A named long-click handler takes precedence. Otherwise the ToolTip listens and uses
			// the tbTipLeft text stored as the tag. Without that text, ToolTip.onLongClick returns
			// false and the long press is not consumed.
			String leftOnLongClick = ta.getString(R.styleable.TitleBar_tbOnLongClickLeft);
			if (leftOnLongClick != null) {
				iconLeft.setOnLongClickListener(new DeclaredOnLongClickListener(iconLeft, leftOnLongClick));
			} else {
				String leftToolTip = ta.getString(R.styleable.TitleBar_tbTipLeft);
				if (leftToolTip != null) {
					iconLeft.setTag(leftToolTip);
				}
				iconLeft.setOnLongClickListener(toolTip);
			}

			// The drawable is read a second time so each icon gets its own instance. A drawable
			// keeps the bounds and state of one view and cannot be shared between two.
			selectableItemBackground = tmp.getDrawable(0);
			tmp.recycle();

			iconRight.setBackground(selectableItemBackground);
			Drawable right = ta.getDrawable(R.styleable.TitleBar_tbIconRight);
			if (right != null) {
				iconRight.setImageDrawable(right);
			} else {
				iconRight.setVisibility(INVISIBLE);
			}
			String rightOnClick = ta.getString(R.styleable.TitleBar_tbOnClickRight);
			if (rightOnClick != null) {
				iconRight.setOnClickListener(new DeclaredOnClickListener(iconRight, rightOnClick));
			}
			String rightOnLongClick = ta.getString(R.styleable.TitleBar_tbOnLongClickRight);
			if (rightOnLongClick != null) {
				iconRight.setOnLongClickListener(new DeclaredOnLongClickListener(iconRight, rightOnLongClick));
			} else {
				String rightToolTip = ta.getString(R.styleable.TitleBar_tbTipRight);
				if (rightToolTip != null) {
					iconRight.setTag(rightToolTip);
				}
				iconRight.setOnLongClickListener(toolTip);
			}

			textSwitcher.setText(ta.getText(R.styleable.TitleBar_tbTitle));
		}

		// Icons are 56dp squares with 16dp padding, leaving a 24dp image. The title's 72dp side
		// margins equal 56 + 16, keeping it clear of both icons.
		int h = Tools.dp2px(56, context);
		int p = Tools.dp2px(16, context);
		iconLeft.setPadding(p, p, p, p);
		addView(iconLeft, new LayoutParams(h, h, Gravity.START | Gravity.CENTER_VERTICAL));
		iconRight.setPadding(p, p, p, p);
		addView(iconRight, new LayoutParams(h, h, Gravity.END | Gravity.CENTER_VERTICAL));
		p = Tools.dp2px(72, context);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL);
		lp.setMargins(p, 0, p, 0);
		addView(textSwitcher, lp);
	}

	public void setCurrentTitle(CharSequence title)
	{
		// This swaps the text without animation, while setTitle plays the animations currently set
		// on the switcher.
		textSwitcher.setCurrentText(title);
	}

	public void setTitle(CharSequence title)
	{
		textSwitcher.setText(title);
	}

	public void setTitleFromLeft(CharSequence title)
	{
		// Animations persist on the switcher, so a later plain setTitle reuses whichever direction
		// was chosen last.
		textSwitcher.setInAnimation(getContext(), R.anim.slide_in_left);
		textSwitcher.setOutAnimation(getContext(), R.anim.slide_out_right);
		setTitle(title);
	}

	public void setTitleFromRight(CharSequence title)
	{
		textSwitcher.setInAnimation(getContext(), R.anim.slide_in_right);
		textSwitcher.setOutAnimation(getContext(), R.anim.slide_out_left);
		setTitle(title);
	}

	public void setTitleFromTop(CharSequence title)
	{
		textSwitcher.setInAnimation(getContext(), R.anim.slide_in_top);
		textSwitcher.setOutAnimation(getContext(), R.anim.slide_out_bottom);
		setTitle(title);
	}

	public void setTitleFromBottom(CharSequence title)
	{
		textSwitcher.setInAnimation(getContext(), R.anim.slide_in_bottom);
		textSwitcher.setOutAnimation(getContext(), R.anim.slide_out_top);
		setTitle(title);
	}

	public void setIconLeft(int icon)
	{
		iconLeft.setImageResource(icon);
	}

	public void setIconRight(int icon)
	{
		iconRight.setImageResource(icon);
	}

	public void hideIconLeft()
	{
		iconLeft.setVisibility(INVISIBLE);
	}

	public void hideIconRight()
	{
		iconRight.setVisibility(INVISIBLE);
	}

	public void showIconLeft()
	{
		iconLeft.setVisibility(VISIBLE);
	}

	public void showIconRight()
	{
		iconRight.setVisibility(VISIBLE);
	}

	/**
	 * Intercept onClick Attribute declared in view
	 */
	private static class DeclaredOnClickListener implements OnClickListener
	{
		/**
		 * The host view is needed to reach its context at click time and to build the error
		 * message.
		 */
		private final View mHostView;
		private final String mMethodName;

		/**
		 * Cached on the first click; a failed lookup throws instead of caching, so the next click
		 * searches again.
		 */
		private Method mResolvedMethod;
		private Context mResolvedContext;

		DeclaredOnClickListener(View hostView, String methodName)
		{
			mHostView = hostView;
			mMethodName = methodName;
		}

		@Override
		public void onClick(View v)
		{
			if (mResolvedMethod == null) {
				resolveMethod(mHostView.getContext(), mMethodName);
			}

			try {
				// The method is found with getMethod, so it must be public and take exactly one
				// View. An exception thrown inside it arrives as InvocationTargetException and is
				// rethrown as IllegalStateException.
				mResolvedMethod.invoke(mResolvedContext, v);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(
					"Could not execute non-public method for android:onClick", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(
					"Could not execute method for android:onClick", e);
			}
		}

		private void resolveMethod(Context context, String name)
		{
			// Walks from the view's context through each ContextWrapper base; a theme wrapper
			// without the method, for example, unwraps to the activity that has it. Restricted
			// contexts are skipped, and the first match wins.
			while (context != null) {
				try {
					if (!context.isRestricted()) {
						final Method method = context.getClass().getMethod(name, View.class);
						if (method != null) {
							mResolvedMethod = method;
							mResolvedContext = context;
							return;
						}
					}
				} catch (NoSuchMethodException e) {
					// Failed to find method, keep searching up the hierarchy.
				}

				if (context instanceof ContextWrapper) {
					context = ((ContextWrapper) context).getBaseContext();
				} else {
					// Can't search up the hierarchy, null out and fail.
					context = null;
				}
			}

			// The resource entry name is added only when the view has an id; without one the
			// message just names the view class.
			final int id = mHostView.getId();
			final String idText = id == NO_ID ? "" : " with id '"
				+ mHostView.getContext().getResources().getResourceEntryName(id) + "'";
			throw new IllegalStateException("Could not find method "
				+ name + "(View) in a parent or ancestor Context for android:onClick "
				+ "attribute defined on view " + mHostView.getClass() + idText);
		}
	}

	/**
	 * Intercept onLongClick Attribute declared in view
	 */
	private static class DeclaredOnLongClickListener implements OnLongClickListener
	{
		/**
		 * Same lazy, cached reflective lookup as the click listener.
		 */
		private final View mHostView;
		private final String mMethodName;

		private Method mResolvedMethod;
		private Context mResolvedContext;

		DeclaredOnLongClickListener(View hostView, String methodName)
		{
			mHostView = hostView;
			mMethodName = methodName;
		}

		@Override
		public boolean onLongClick(View v)
		{
			if (mResolvedMethod == null) {
				resolveMethod(mHostView.getContext(), mMethodName);
			}

			try {
				Object result = mResolvedMethod.invoke(mResolvedContext, v);
				// The long click counts as consumed only when the method returns Boolean.TRUE. A
				// void method yields null, and any other value yields false.
				return Boolean.TRUE.equals(result);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(
					"Could not execute non-public method for android:onClick", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(
					"Could not execute method for android:onClick", e);
			}
		}

		private void resolveMethod(Context context, String name)
		{
			while (context != null) {
				try {
					if (!context.isRestricted()) {
						final Method method = context.getClass().getMethod(name, View.class);
						if (method != null) {
							mResolvedMethod = method;
							mResolvedContext = context;
							return;
						}
					}
				} catch (NoSuchMethodException e) {
					// Failed to find method, keep searching up the hierarchy.
				}

				if (context instanceof ContextWrapper) {
					context = ((ContextWrapper) context).getBaseContext();
				} else {
					// Can't search up the hierarchy, null out and fail.
					context = null;
				}
			}

			final int id = mHostView.getId();
			final String idText = id == NO_ID ? "" : " with id '"
				+ mHostView.getContext().getResources().getResourceEntryName(id) + "'";
			throw new IllegalStateException("Could not find method "
				+ name + "(View) in a parent or ancestor Context for android:onClick "
				+ "attribute defined on view " + mHostView.getClass() + idText);
		}
	}
}
