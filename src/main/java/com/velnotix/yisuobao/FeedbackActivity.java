/*
 * A feedback form. The submit button sends the content and contact text as a RequestFeedback
 * through SyncHttpTask. On a 200 reply, call shows a ToolTip, and dismissing it leaves the screen
 * through onBackPressed. Any other code shows the error text in a Snackbar.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestFeedback;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener, HttpTask.Callback {

    /**
     * Passed with the request; call does not check it, since this screen sends only this one
     * request.
     */
    private static final int REQUEST_FEEDBACK = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.feedback_submit:
                // Both fields are sent exactly as typed, even when empty.
                String content = ((EditText) findViewById(R.id.feedback_content)).getText().toString();
                String contactText = ((EditText) findViewById(R.id.feedback_contact)).getText().toString();
                network(new RequestFeedback(content, contactText), REQUEST_FEEDBACK, v, getString(R.string.feedback_submit_network));
                break;

            case R.id.title_bar_left:
                finish();
                break;
        }
    }

    private void network(HttpRequest request, int requestCode, View view, CharSequence message) {
        new SyncHttpTask(this, new HttpTask(request, this, requestCode)).start(view, message);
    }

    @Override
    public void call(int requestCode, final int resultCode, Object result) {
        // The reply is handled on the UI thread because it shows views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultCode == 200) {
                    new ToolTip(FeedbackActivity.this) {
                        @Override
                        public void onDismiss() {
                            // The base dismissal runs first; only then does the screen go back.
                            super.onDismiss();
                            FeedbackActivity.this.onBackPressed();
                        }
                    }.show(findViewById(R.id.feedback_submit), getString(R.string.feedback_success));
                } else {
                    Snackbar.make(findViewById(R.id.feedback_content), Tools.getErrorText(FeedbackActivity.this, resultCode), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }
}
