/*
 * Shows the grant list on the third home page inside a pull-to-refresh layout. Rows come from
 * DataManager.getInstance().getGrantWithHeader(), a mixed array in which Grant objects become item
 * rows and anything else becomes a header row; each row view receives only its position through
 * setIndex. A pull starts a grant fetch whose callback only stops the spinner. New data is shown
 * by notifyChanges, which HomeActivity calls on grant changes to redraw the list and toggle the
 * empty view.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Grant;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestGrantGet;

public class HomeGrantFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private GrantAdapter mGrantAdapter;
    private ToolTip toolTip;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root view is cast to SwipeRefreshLayout below and in notifyChanges, so the
        // home_grant layout root must be one.
        ViewGroup home_key = (ViewGroup) inflater.inflate(R.layout.home_grant, container, false);
        RecyclerView home_list = home_key.findViewById(R.id.grant_list);
        home_list.setHasFixedSize(true);
        home_list.setLayoutManager(new LinearLayoutManager(getContext()));
        home_list.setAdapter(mGrantAdapter = new GrantAdapter());
        // The empty view's first state comes from the grant count at view creation; later updates
        // come from notifyChanges.
        checkEmpty(home_key.findViewById(R.id.empty_layout));

        // tooltip
        toolTip = new ToolTip(getContext());

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) home_key;
        swipeRefreshLayout.setOnRefreshListener(this);
        return home_key;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {


    }

    @Override
    public void onRefresh() {
        // The callback runs for any result code and only stops the spinner. It checks both the
        // activity and the view because the fragment may have lost them by the time the fetch
        // ends.
        new HttpTask(new RequestGrantGet(), new HttpTask.Callback() {
            @Override
            public void call(int requestCode, int resultCode, Object data) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null) {
                                ((SwipeRefreshLayout) getView()).setRefreshing(false);
                            }
                        }
                    });
                }
            }
        }).startParallel();
    }

    /**
     * Called by HomeActivity on the UI thread. The view steps are skipped when no view exists, but
     * the adapter is still notified.
     */
    public void notifyChanges() {
        if (getView() != null) {
            ((SwipeRefreshLayout) getView()).setRefreshing(false);
            checkEmpty(getView().findViewById(R.id.empty_layout));
        }
        mGrantAdapter.notifyDataSetChanged();
    }

    private void checkEmpty(View view) {
        if (view == null) {
            return;
        }

        DataManager instance = DataManager.getInstance();
        // A missing DataManager counts as no grants, so the empty view is shown.
        if (instance == null || instance.getGrantsSize() == 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private class GrantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TYPE_UNDEFINED = 0;
        private static final int TYPE_HEADER = 0;
        private static final int TYPE_ITEM = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                // Header rows get a 16dp top margin. Item rows share the fragment's tooltip.
                case TYPE_HEADER:
                    GrantHeader header = new GrantHeader(parent.getContext());
                    RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, Tools.dp2px(16, getContext()), 0, 0);
                    header.setLayoutParams(params);
                    return new GrantHolder(header);
                case TYPE_ITEM:
                    GrantItem item = new GrantItem(parent.getContext());
                    item.setLayoutParams(new RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    item.setToolTips(toolTip);
                    return new GrantHolder(item);
            }
            return null;
        }

        /**
         * Rows hold no data of their own; the view looks up its entry by the index set here.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((Indexable) holder.itemView).setIndex(position);
        }

        @Override
        public int getItemViewType(int position) {
            // A position is an item row only when its array entry is a Grant; anything else, or a
            // missing DataManager, gives a header row.
            DataManager instance = DataManager.getInstance();
            if (instance != null) {
                Object obj = instance.getGrantWithHeader()[position];
                if (obj instanceof Grant) {
                    return TYPE_ITEM;
                }
            }
            return TYPE_HEADER;
        }

        @Override
        public int getItemCount() {
            DataManager instance = DataManager.getInstance();
            // The count is the full array length, headers included, so positions line up with
            // getGrantWithHeader(index) in HomeActivity.
            return instance == null ? 0 : instance.getGrantWithHeader().length;
        }
    }

    private class GrantHolder extends RecyclerView.ViewHolder {

        GrantHolder(View itemView) {
            super(itemView);
        }
    }
}
