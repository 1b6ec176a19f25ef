/*
 * Shows a swipe-to-refresh message list with an empty-state view that is visible when DataManager
 * has no instance or reports zero grants. The list uses a fixed-size vertical layout; a refresh
 * gesture just turns the spinner off again, and the title bar's back arrow acts like the Back key.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velnotix.elocsdk.data.DataManager;

public class MessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    private MessageAdapter mMessageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        RecyclerView messageList = findViewById(R.id.message_list);
        messageList.setHasFixedSize(true);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        mMessageAdapter = new MessageAdapter();
        messageList.setAdapter(mMessageAdapter);
        // The empty check runs once at creation and is not repeated on refresh.
        checkEmpty(findViewById(R.id.empty_layout));

        SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_left:
                onBackPressed();
            break;
        }
    }

    /**
     * Returns quietly for a null view; a missing DataManager instance counts as empty, the same as
     * zero grants.
     */
    private void checkEmpty(View empty) {
        if (empty == null) return;
        DataManager dataManager = DataManager.getInstance();
        empty.setVisibility(dataManager == null || dataManager.getGrantsSize() == 0 ?
            View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // Clears the spinner the gesture just started, so the list stays as it is.
        refreshLayout.setRefreshing(false);
    }

    private class MessageAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 0;
        }
    }
}
