/*
 * A white 56dp section header for the grant list, with an icon at the start and a lock's name
 * beside it. onDraw draws a divider line along the top and the bottom. The list binds it by
 * position through setIndex: an Integer entry from DataManager.getGrantWithHeader is taken as a
 * lock id, and that lock's name is shown.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;

public class GrantHeader extends FrameLayout implements Indexable {

    /**
     * Paints both divider lines in the black_divider color.
     */
    private Paint mPaint;
    private ImageView iconView;
    private TextView grantView;
    private int index;

    public GrantHeader(Context context) {
        super(context);
        init(context, null);
    }

    public GrantHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init is given null, so no attributes from attrs are read there.
        init(context, null);
    }

    public GrantHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public GrantHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, null);
    }

    private void init(Context context, TypedArray typedArray){
        // Every header instance gets this same id.
        setId(R.id.grant_header);
        iconView = new ImageView(context);
        grantView = new TextView(context);
        setBackgroundColor(Color.WHITE);

        int heightInPixels = Tools.dp2px(56, context);
        int iconSizeInPixels = Tools.dp2px(32, context);
        int paddingInPixels = Tools.dp2px(16, context);
        // A text offset of 72dp clears the 32dp icon and its 16dp start margin.
        int textOffsetInPixels = Tools.dp2px(72, context);

        iconView.setImageResource(R.drawable.grant_header_icon);
        // The icon is a 32dp square, vertically centered, with 16dp margins on both sides.
        iconView.setLayoutParams(new LayoutParams(iconSizeInPixels, iconSizeInPixels, Gravity.START | Gravity.CENTER_VERTICAL));
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        params.setMargins(paddingInPixels, 0, paddingInPixels, 0);
        addView(iconView);

        grantView.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        grantView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        grantView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, heightInPixels, Gravity.START | Gravity.CENTER_VERTICAL));
        params = (LayoutParams) grantView.getLayoutParams();
        params.setMargins(textOffsetInPixels, 0, textOffsetInPixels, 0);
        addView(grantView);

        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.black_divider));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting 1 keeps the bottom line and the right end on the last pixel inside the
        // canvas.
        int w = canvas.getWidth() - 1;
        int h = canvas.getHeight() - 1;
        // 添加边框线
        canvas.drawLine(0, 0, w, 0, mPaint);
        canvas.drawLine(0, h, w, h, mPaint);
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        // The index is stored before the lookup, so getIndex returns it even when the lookup
        // fails.
        this.index = index;
        DataManager dm = DataManager.getInstance();
        if (dm == null) {
            return;
        }
        Object header = dm.getGrantWithHeader(index);
        // When the entry is null or not an Integer, the previous text stays.
        if (header == null || !(header instanceof Integer)) {
            return;
        }
        int id = (Integer) header;
        setHeader(dm.getLockById(id));
    }

    private void setHeader(Lock lock) {
        // An unknown lock id also leaves the previous text.
        if (lock != null) {
            grantView.setText(lock.getName());
        }
    }
}
