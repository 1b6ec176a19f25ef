/*
 * Shows a pickable list of regions with their dialing codes, grouped under letter headers, with a
 * side bar of letters that jump to each group. initData reads the raw phone_prefix resource into
 * list and inserts a one-character header before each new first letter, recording its position in
 * index. setRecyclerView builds the list and the letter bar from those two fields. Tapping a
 * region row returns its id and code to the caller and closes the activity.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

public class RegionActivity extends BaseActivity {

    /**
     * A flat list of header letters and raw region lines in display order; the adapter, the row
     * views and the letter bar all index into it.
     */
    ArrayList<String> list = null;
    /**
     * One slot per letter A to Z holding the list position of that letter's header, or -1 when no
     * line starts with it.
     */
    int[] index = null;
    private boolean move = false;
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_region);

        initData();
        setRecyclerView();
    }

    private void initData() {
        list = new ArrayList<>();
        index = new int[26];
        Arrays.fill(index, -1);
        // Starts as a non-letter, so a first line that begins with a letter always opens a header.
        char ch = '*';
        Scanner s = new Scanner(getResources().openRawResource(R.raw.phone_prefix));
        while (s.hasNextLine()) {
            String str = s.nextLine();
            // Only lines with a tab count as regions, and the rest are skipped. The first
            // character must be an uppercase letter A to Z, since it indexes the 26-slot array.
            if (str.contains("\t")) {
                if (ch != str.charAt(0)) {
                    ch = str.charAt(0);
                    // Records the header's position before adding it: if list holds 5 entries when
                    // a 'B' line appears, index[1] = 5, "B" lands at 5 and the line at 6. A letter
                    // that reappears after another gets a second header and its slot is
                    // overwritten.
                    index[ch - 'A'] = list.size();
                    list.add(String.valueOf(ch));
                }
                list.add(str);
            }
        }
        s.close();
    }

    private void setRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.region_list);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        RegionAdapter adapter = new RegionAdapter();
        recyclerView.setAdapter(adapter);

        LinearLayout layout = (LinearLayout) findViewById(R.id.region_anchor);
        // Clears any children declared in the layout, so the bar holds only the generated letters.
        layout.removeAllViews();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() instanceof Integer) {
                    int position = (int) v.getTag();
                    // Offset 0 puts the header at the top of the list, not just somewhere in view.
                    mLinearLayoutManager.scrollToPositionWithOffset(position, 0);
                }
            }
        };
        // index is walked in alphabetical order, so the bar's letters run A to Z and skip letters
        // without regions; each tag is the header position the listener scrolls to.
        for (int i : index) {
            if(i != -1) {
                TextView textView = new TextView(this);
                textView.setTag(i);
                textView.setText(list.get(i));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setTextColor(getResources().getColor(R.color.black_light));
                textView.setOnClickListener(listener);
                textView.setGravity(Gravity.CENTER);
                textView.setLayoutParams(new LinearLayout.LayoutParams(Tools.dp2px(24, this), ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(textView);
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_left:
                onBackPressed();
                break;
        }
    }

    class RegionHolder extends RecyclerView.ViewHolder {
        RegionHolder(View itemView) {
            super(itemView);
        }
    }

    class HeaderView extends AppCompatTextView implements Indexable {
        int index = 0;

        public HeaderView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            setTextColor(getResources().getColor(R.color.black_hint));
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            setBackgroundColor(getResources().getColor(R.color.black_divider));
            setPadding(Tools.dp2px(16, context), 0, Tools.dp2px(16, context), 0);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dp2px(24, context)));
        }

        @Override
        public void setIndex(int position) {
            setText(list.get(position));
            index = position;
        }

        @Override
        public int getIndex() {
            return index;
        }
    }

    class RegionView extends FrameLayout implements Indexable, View.OnClickListener {
        TextView left;
        TextView right;
        int index = 0;

        public RegionView(Context context) {
            super(context);
            init(context);
        }

        private void init(Context context) {
            left = new TextView(context);
            left.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            left.setTextColor(getResources().getColor(R.color.black_normal));
            left.setTypeface(Typeface.MONOSPACE);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
            left.setLayoutParams(params);
            addView(left);

            right = new TextView(context);
            right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            right.setTextColor(getResources().getColor(R.color.black_hint));
            right.setPadding(Tools.dp2px(24, context), 0, Tools.dp2px(24, context), 0);
            params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            right.setLayoutParams(params);
            addView(right);

            setPadding(Tools.dp2px(16, context), 0, Tools.dp2px(16, context), 0);
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Tools.dp2px(48, context)));
            setOnClickListener(this);
            setBackgroundResource(R.drawable.divider_top);
        }

        void setText(String string) {
            left.setText(string);
        }

        void setCode(String string) {
            right.setText(string);
        }

        @Override
        public void setIndex(int position) {
            String string = list.get(position);
            // A region line holds a two-character id, one separator character, and then the
            // dialing code from index 3 on.
            String id = string.substring(0, 2);
            // The id also serves as the name of a string resource looked up at runtime, whose text
            // is shown after the id.
            left.setText(String.format(Locale.US, "%s %s", id, getString(getResources().getIdentifier(id, "string", getPackageName()))));
            right.setText(String.format("+%s", string.substring(3)));
            index = position;
        }

        @Override
        public int getIndex() {
            return index;
        }

        @Override
        public void onClick(View view) {
            String string = list.get(index);
            // Returns the same id and code that this row displays, without the leading plus sign.
            setResult(RESULT_OK, new Intent()
                    .putExtra("id", string.substring(0, 2))
                    .putExtra("code", string.substring(3)));
            // On Lollipop and later, finishing after the transition lets any exit animation play
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                finishAfterTransition();
            else finish();
        }
    }

    private class RegionAdapter extends RecyclerView.Adapter<RegionHolder> {
        @Override
        public RegionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == 0){
                view = new HeaderView(RegionActivity.this);
            }else {
                view = new RegionView(RegionActivity.this);
            }

            return new RegionHolder(view);
        }

        @Override
        public void onBindViewHolder(RegionHolder holder, int position) {
            ((Indexable)holder.itemView).setIndex(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a header (one character or less) and type 1 a region row;
            // onCreateViewHolder builds the matching view, and both bind through
            // Indexable.setIndex.
            return list.get(position).length() <= 1 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }
}
