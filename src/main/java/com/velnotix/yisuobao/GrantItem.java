/*
 * One grant row in the grant list: a position number in a 32dp slot, a "grant to" label, and a
 * menu icon at the end. Clicks on the row and on the menu go to the host Context when it is a
 * View.OnClickListener; the two views carry fixed ids, grant_item_layout and grant_item_menu, to
 * tell them apart. setIndex fetches the entry from DataManager.getGrantWithHeader and shows the
 * grantee and the grant number. onDraw draws a bottom divider, and setToolTips attaches a
 * long-press handler to the menu.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelix.dbnc.common.ViewExtKt;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Grant;

public class GrantItem extends FrameLayout implements Indexable {

    private TextView indexView;
    private TextView grantView;
    private ImageView menuView;
    private Paint mPaint;
    /**
     * The list position last bound through setIndex. Because every row shares the same ids, a
     * click handler can use this to tell which row was clicked.
     */
    private int index;

    public GrantItem(Context context) {
        super(context);
        init(context, null);
    }

    public GrantItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, null);
    }

    public GrantItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public GrantItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, null);
    }

    private void init(Context context, TypedArray typedArray){
        indexView = new TextView(context);
        grantView = new TextView(context);
        menuView = new ImageView(context);

        // The row and the menu icon each get a ripple background, so they give separate touch
        // feedback.
        setBackgroundResource(R.drawable.item_white_ripple);
        ViewExtKt.setBackgroundRipple(menuView, context);

        int heightInPixels = Tools.dp2px(48, context);
        int iconSizeInPixels = Tools.dp2px(32, context);
        int paddingInPixels = Tools.dp2px(16, context);
        int textOffsetInPixels = Tools.dp2px(72, context);
        int menuWidthInPixels = Tools.dp2px(56, context);
        int menuPaddingHorizontalInPixels = Tools.dp2px(16, context);
        // The 56dp-wide, 48dp-tall menu with 16dp and 12dp padding leaves a 24dp by 24dp area for
        // the icon: 56 - 32 = 24 and 48 - 24 = 24.
        int menuPaddingVerticalInPixels = Tools.dp2px(12, context);

        indexView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        indexView.setTextColor(getResources().getColor(R.color.black_normal));
        indexView.setGravity(Gravity.CENTER);
        indexView.setLayoutParams(new LayoutParams(iconSizeInPixels, iconSizeInPixels, Gravity.START | Gravity.CENTER_VERTICAL));
        LayoutParams params = (LayoutParams) indexView.getLayoutParams();
        params.setMargins(paddingInPixels, 0, paddingInPixels, 0);
        addView(indexView);

        grantView.setTextColor(getResources().getColor(R.color.black_normal));
        grantView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        grantView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, heightInPixels, Gravity.START | Gravity.CENTER_VERTICAL));
        params = (LayoutParams) grantView.getLayoutParams();
        params.setMargins(textOffsetInPixels, 0, textOffsetInPixels, 0);
        addView(grantView);

        menuView.setImageResource(R.drawable.common_menu);
        menuView.setTag(context.getString(R.string.menu));
        menuView.setPadding(menuPaddingHorizontalInPixels, menuPaddingVerticalInPixels,
                menuPaddingHorizontalInPixels, menuPaddingVerticalInPixels);
        menuView.setLayoutParams(new LayoutParams(menuWidthInPixels, heightInPixels, Gravity.END | Gravity.CENTER_VERTICAL));
        addView(menuView);

        setId(R.id.grant_item_layout);
        menuView.setId(R.id.grant_item_menu);
        // Without a listening context, the views are still made clickable, so they take touches
        // and show pressed state, but nothing handles the click.
        if (context instanceof View.OnClickListener) {
            setOnClickListener((View.OnClickListener) context);
            menuView.setOnClickListener((View.OnClickListener) context);
        } else {
            setClickable(true);
            menuView.setClickable(true);
        }

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.black_divider));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the bottom line is drawn, so stacked rows share a single divider between them.
        int w = canvas.getWidth() - 1;
        int h = canvas.getHeight() - 1;
        // 添加边框线
        canvas.drawLine(0, h, w, h, mPaint);
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
        DataManager dm = DataManager.getInstance();
        if (dm == null) {
            return;
        }
        Object data = dm.getGrantWithHeader(index);
        // The cast assumes the entry at this position is a Grant; binding a header position, which
        // holds an Integer, would throw a ClassCastException.
        setGrant((Grant) data);
    }

    private void setGrant(Grant grant) {
        if (grant != null) {
            grantView.setText(getResources().getString(R.string.grant_to, grant.getGrantTo()));
            // The zero-based grant index is shown one-based, so index 0 shows "1".
            indexView.setText(String.valueOf(grant.getIndex() + 1));
        }
    }

    public void setToolTips(ToolTip toolTips) {
        // The ToolTip acts as the long-press listener on the menu icon only.
        menuView.setOnLongClickListener(toolTips);
    }
}
