/*
 * Shows the lock list on the second home page inside a pull-to-refresh layout. The row count is
 * the DataManager lock count plus one extra row when KVData holds "sh_name", and each LockItem
 * receives only its position. A pull starts a lock fetch whose callback only stops the spinner.
 * HomeActivity calls notifyChanges on lock changes to redraw the list and toggle the empty view.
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

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestLockGet;

public class HomeLockFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private LockAdapter mLockAdapter;
    private ToolTip toolTip;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root is cast to SwipeRefreshLayout below and in notifyChanges, so the home_lock
        // layout root must be one.
        ViewGroup home_key = (ViewGroup) inflater.inflate(R.layout.home_lock, container, false);
        RecyclerView home_list = home_key.findViewById(R.id.key_list);
        home_list.setHasFixedSize(true);
        home_list.setLayoutManager(new LinearLayoutManager(getContext()));
        home_list.setAdapter(mLockAdapter = new LockAdapter());
        // The empty view depends only on getLockSize, so it can be shown even when the extra
        // "sh_name" row is listed.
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
        // The callback runs for any result code and only stops the spinner, after checking that
        // the activity and view still exist.
        new HttpTask(new RequestLockGet(),new HttpTask.Callback() {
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

    @Override
    public void onClick(View view) {
    }

    /**
     * Called by HomeActivity on the UI thread. It stops the spinner and updates the empty view
     * only when a view exists, then always notifies the adapter.
     */
    public void notifyChanges() {
        if (getView() != null) {
            ((SwipeRefreshLayout) getView()).setRefreshing(false);
            checkEmpty(getView().findViewById(R.id.empty_layout));
        }
        mLockAdapter.notifyDataSetChanged();
    }

    private void checkEmpty(View view) {
        if (view == null) {
            return;
        }

        DataManager instance = DataManager.getInstance();
        // A missing DataManager counts as no locks, so the empty view is shown.
        if (instance == null || instance.getLockSize() == 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * A single row type: every position, including the extra row, is a LockItem that receives its
     * index.
     */
    private class LockAdapter extends RecyclerView.Adapter<KeyViewHolder> {

        @Override
        public KeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LockItem item = new LockItem(parent.getContext());
            item.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            item.setToolTips(toolTip);
            return new KeyViewHolder(item);
        }

        @Override
        public void onBindViewHolder(KeyViewHolder holder, int position) {
            ((LockItem) holder.itemView).setIndex(position);
        }

        @Override
        public int getItemCount() {
            DataManager instance = DataManager.getInstance();
            // Example: 2 locks with "sh_name" stored gives 3 rows, indices 0 to 2. With no
            // DataManager but "sh_name" stored, there is 1 row at index 0.
            int size = instance == null ? 0 : instance.getLockSize();

            String shName = KVData.getString("sh_name", null);
            if (shName != null) {
                size++;
            }

            return size;
        }
    }

    private class KeyViewHolder extends RecyclerView.ViewHolder {

        KeyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
