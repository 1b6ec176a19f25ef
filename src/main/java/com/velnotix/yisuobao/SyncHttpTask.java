/*
 * Wraps an HttpTask in a focusable, centered popup with a spinner and message while the request
 * runs. start launches the task, disables the anchor view and schedules this Runnable to add a
 * cancel label after two seconds. The popup is dismissed by the task callback, by the cancel label
 * or by the anchor leaving its window. onDismiss then drops the pending runnable, re-enables the
 * anchor and cancels the task if it is still running. start must be called before any dismissal,
 * since onDismiss uses the anchor that start stores.
 */
package com.velnotix.yisuobao;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnotix.elocsdk.network.HttpTask;

/**
 * 使用 HttpTask 的 popup window，会阻塞页面交互，以模拟同步请求。
 */
public class SyncHttpTask extends PopupWindow implements HttpTask.Callback,
        Runnable, PopupWindow.OnDismissListener, View.OnClickListener,
        View.OnAttachStateChangeListener {

    private static final boolean TOUCH_OUTSIDE = true;
    private final Activity activity;
    private final HttpTask task;
    private LinearLayout layout;
    private View anchor;

    public SyncHttpTask(Activity activity, HttpTask task) {
        super(activity);
        this.activity = activity;
        this.task = task;
        // Registered at construction so the response dismisses the popup.
        this.task.addCallback(this);
        setOnDismissListener(this);
    }

    public SyncHttpTask start(View anchor, int resId) {
        return start(anchor, activity.getText(resId));
    }
    public SyncHttpTask start(View anchor, CharSequence title) {
        this.anchor = anchor;
        if (task != null) {
            task.startParallel();
        }
        int padding = Tools.dp2px(16, activity);
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setPadding(padding, padding, padding, 0);
        layout.addView(progressBar);

        TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextColor(activity.getResources().getColor(R.color.text_highlight));
        textView.setGravity(Gravity.CENTER);
        layout.addView(textView);

        setContentView(layout);
        setFocusable(true);
        setOutsideTouchable(false);
        // show a cancel button if the request is still running after 2 seconds
        anchor.postDelayed(this, 2000);

        setBackgroundDrawable(new ColorDrawable(Color.argb(50,0,0,0)));

        anchor.setEnabled(false);
        anchor.addOnAttachStateChangeListener(this);

        showAtLocation(anchor, Gravity.CENTER,0,0);
        return this;
    }

    /**
     * The callback may come from a worker thread, so dismissal is posted to the UI thread;
     * exceptions from posting are only printed.
     */
    @Override
    public void call(final int request_code, final int response, Object data) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the anchor's handler after the delay unless onDismiss removed it first, and appends
     * the cancel label under the message.
     */
    @Override
    public void run() {
        TextView cancel = new TextView(activity);
        cancel.setOnClickListener(this);
        cancel.setTextColor(activity.getResources().getColorStateList(R.color.text_highlight_clickable));

        cancel.setText(android.R.string.cancel);
        cancel.setGravity(Gravity.CENTER);
        int padding = Tools.dp2px(8,activity);
        cancel.setPadding(0,padding,0,padding);

        layout.addView(cancel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss() {
        anchor.removeCallbacks(this);
        anchor.removeOnAttachStateChangeListener(this);
        anchor.setEnabled(true);
        // Only a task still RUNNING is cancelled, so a finished request is left alone.
        if (task.getStatus() == AsyncTask.Status.RUNNING) {
            task.cancel(true);
        }

    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    /**
     * Dismisses when the anchor leaves its window, for example when the activity is torn down, so
     * the popup does not outlive its screen.
     */
    @Override
    public void onViewDetachedFromWindow(View view) {
        dismiss();
    }
}
