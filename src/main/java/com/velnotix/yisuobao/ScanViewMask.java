/*
 * Paints a translucent black shade over its whole area, except the rectangle of a given mask view,
 * which stays clear as the scan window. ScanView creates it, passes in the mask view and adds it
 * above the preview. onDraw reads the mask view's current edges on each pass, so the shade follows
 * layout changes once the overlay is invalidated.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScanViewMask extends View{
    private Paint mPaint;
    private View maskView;

    public ScanViewMask(Context context) {
        super(context);
        init(context);
    }

    public ScanViewMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScanViewMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ScanViewMask(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context){
        mPaint = new Paint();

        // The ARGB value is black with alpha 0x80, roughly half opacity.
        mPaint.setColor(0x80000000);
    }

    public void setMaskView(View maskView) {
        this.maskView = maskView;
        // postInvalidate can be called from any thread and schedules a redraw with the new mask
        // view.
        this.postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // darken everything around the mask view
        canvas.drawRect(0, 0, width, maskView.getTop(), mPaint);
        // Top band, left strip, right strip and bottom band do not overlap, so the shade is even,
        // and the mask's own rectangle is left undrawn.
        canvas.drawRect(0, maskView.getTop(), maskView.getLeft(), maskView.getBottom(), mPaint);
        canvas.drawRect(maskView.getRight(), maskView.getTop(), width, maskView.getBottom(), mPaint);
        canvas.drawRect(0, maskView.getBottom(), width, height, mPaint);
    }
}
