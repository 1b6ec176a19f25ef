/*
 * Shows a three-page swipeable intro built from fixed layout resources, with a dot indicator that
 * follows the swipe. onCreate tints the status bar on Lollipop and later, then setPager wires the
 * ViewPager. If the indicator is in the layout, it gets the page count and every scroll position,
 * and the adapter creates one SimpleFragment per layout. Any click routed to onClick closes the
 * activity.
 */
package com.velnotix.yisuobao;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerActivity extends BaseActivity {

    public static final int VERSION = 1;

    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Set the statusBarColor of the window to white
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        }

        setPager();
    }

    private void setPager() {
        mPager = (ViewPager) findViewById(R.id.pager);
        // With three pages, a limit of 3 keeps every page alive once it is created, so swiping
        // back never inflates a page again.
        mPager.setOffscreenPageLimit(3);

        final PagerIndexView indexView = (PagerIndexView) findViewById(R.id.pager_index);
        if (indexView != null) {
            indexView.setCount(3);
            mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // position is the page at the left of the visible area, and positionOffset
                    // runs from 0 toward 1 as the next page slides in; passing both lets the dots
                    // grow and shrink in step with the finger.
                    indexView.setPage(position, positionOffset);
                }



            });
        }

        ScreenSlidePagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            // No ids are matched, so every view that calls this handler finishes the activity.
            default:
                finish();
                break;
        }
    }

    /**
     * A pager adapter that represents 3 SimpleFragment objects, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        int[] resId = {R.layout.pager_0, R.layout.pager_1, R.layout.pager_2};

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            SimpleFragment result = null;
            switch (position) {
                case 0:
                case 1:
                case 2:
                    result = new SimpleFragment();
                    // position indexes resId directly; getCount is 3, so the pager only asks for
                    // positions 0 to 2 and the null result is not reached.
                    result.setContentView(resId[position]);
                    break;
            }
            return result;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    public static class SimpleFragment extends Fragment {
        private int layoutId;

        /**
         * Must be called before the fragment's view is created. The id is kept in the arguments
         * too, which a fragment restored after recreation gets back.
         */
        public void setContentView(int layoutId) {
            this.layoutId = layoutId;
            Bundle arguments = new Bundle();
            arguments.putInt("layout_id", layoutId);
            setArguments(arguments);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (getArguments() != null) {
                // Reading back from the arguments covers a recreated instance, where only the
                // no-arg constructor ran and the field is back to 0.
                layoutId = getArguments().getInt("layout_id");
            }
            // Inflate the layout resource that'll be returned
            return inflater.inflate(layoutId, container, false);
        }
    }
}
