/*
 * Provides a base screen that stacks rows into the vertical list of the info layout. Subclasses
 * call addView with rows made by generateItem and lines made by generateDivider after
 * super.onCreate. Each row shows a name at the left edge and a value at the right edge, 48dp tall.
 * A group divider carries a 16dp top margin to start a new section. Title changes are also passed
 * to the TitleBar when one is present.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class InfoActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout linearLayout;
    /**
     * The 16dp section gap, converted to pixels once in onCreate.
     */
    private int groupMargin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        linearLayout = findViewById(R.id.info_list);
        groupMargin = Tools.dp2px(16, this);
    }

    /**
     * Only valid after onCreate, since linearLayout is set there.
     */
    public void addView(View v) {
        linearLayout.addView(v);
    }

    /**
     * true gives a section break with the 16dp gap, false a plain line with no gap.
     */
    public View generateDivider(boolean group) {
        return generateDivider(group ? groupMargin : 0);
    }

    public View generateDivider(int marginTop) {
        View divider = new View(this);
        divider.setBackgroundColor(getResources().getColor(R.color.black_divider));
        // The line is 1px tall and full width; a margin is applied only when marginTop is
        // positive.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        if (marginTop > 0) ((LinearLayout.LayoutParams)divider.getLayoutParams()).setMargins(0, marginTop, 0, 0);

        return divider;
    }

    public FrameLayout generateItem(String name, String value) {
        return generateItem(name, value, false);
    }

    /**
     * Both text views fill the row height and are pinned to opposite edges of the FrameLayout, so
     * a long name and a long value can overlap.
     */
    public FrameLayout generateItem(String name, String value, boolean group) {
        int height = Tools.dp2px(48, this);
        int padding = Tools.dp2px(16, this);
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(getResources().getColor(R.color.white));
        TextView left = new TextView(this);
        left.setText(name);
        left.setTextColor(getResources().getColor(R.color.black_normal));
        left.setPadding(padding, 0, padding, 0);
        left.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        left.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START | Gravity.CENTER_VERTICAL));
        frameLayout.addView(left);
        TextView right = new TextView(this);
        right.setText(value);
        right.setTextColor(getResources().getColor(R.color.black_light));
        right.setPadding(padding, 0, padding, 0);
        right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        right.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        frameLayout.addView(right);
        frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));

        return frameLayout;
    }

    public LinearLayout getLinearLayout() {
        return linearLayout;
    }

    @Override
    public void onClick(View v) {
        // Handles only the title bar's left view, treating it as back; other clicks are ignored.
        if (v.getId() == R.id.title_bar_left) {
            onBackPressed();
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        TitleBar titleBar = findViewById(R.id.title_bar);
        if (titleBar != null) {
            titleBar.setCurrentTitle(text);
        }
        super.setTitle(text);
    }
}
