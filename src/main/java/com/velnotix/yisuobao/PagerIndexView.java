/*
 * Draws a centered row of page dots: an outlined circle for every page and a filled dot for the
 * current one, which splits into a shrinking and a growing dot during a swipe. setCount and
 * setPage store the state and clamp the page into range, setPage requests a redraw, and onDraw
 * reads that state.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PagerIndexView extends View {

    private int count = 0;
    private int page = 0;
    private float offset = 0;

    private int colorStroke;
    private int colorFill;
    private Paint mPaint;

    public PagerIndexView(Context context) {
        super(context);
        init(context);
    }

    public PagerIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagerIndexView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public PagerIndexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        colorStroke = getResources().getColor(R.color.black_divider);
        colorFill = getResources().getColor(R.color.colorPrimaryDark);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(Tools.dp2px(1, getContext()));
    }

    public void setCount(int count) {
        this.count = count;
        // Clamps an out-of-range page to the last page and drops any partial offset.
        if (page >= count) {
            page = count - 1;
            offset = 0;
        }
    }

    public void setPage(int page) {
        setPage(page, 0);
    }

    public void setPage(int page, float offset) {
        if (page >= count) {
            page = count - 1;
            offset = 0;
        }

        this.page = page;
        this.offset = offset;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int radius = Tools.dp2px(4, getContext());
        final int padding = Tools.dp2px(16, getContext());
        final int width = canvas.getWidth();
        final float y = canvas.getHeight() / 2;

        mPaint.setColor(colorStroke);
        mPaint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < count; i++) {
            // Centers the row with dots one padding apart: for width 300, padding 48 and count 3,
            // i = 0, 1, 2 give x = 102, 150, 198.
            canvas.drawCircle((width + (2 * i - count + 1) * padding) / 2, y, radius, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(colorFill);
        float x = (width +(2 * page - count + 1) * padding) / 2;
        if(offset == 0) {
            canvas.drawCircle(x, y, radius, mPaint);
        }else{
            // During a swipe the current dot shrinks while the next one, one padding to the right,
            // grows: at offset 0.25 the radii are 0.75 and 0.25 of the full radius.
            canvas.drawCircle(x, y, radius * (1 - offset), mPaint);
            canvas.drawCircle(x + padding, y, radius * offset, mPaint);
        }
    }
}
