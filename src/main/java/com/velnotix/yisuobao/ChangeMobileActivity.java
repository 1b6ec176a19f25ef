/*
 * Validates a new phone number, asks the server to send it an SMS code, then submits the number
 * with the typed code. Both requests go through SyncHttpTask with this activity as the HttpTask
 * callback, and call tells them apart by request code. The phone field is shared state: findPhone
 * refreshes it before each request, and call reads it for the sent-code toast. The countdown
 * starts together with each send and is stopped when that send fails.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestSendCode;
import com.velnotix.elocsdk.network.request.RequestUserChangePhone;

/**
 * Moves the account to a new phone number: an SMS code is sent to the new number, then the number
 * and code are submitted. RequestUserChangePhone stores the new number as the username, and
 * UserActivity shows it on RESULT_OK.
 */
public class ChangeMobileActivity extends BaseActivity implements View.OnClickListener, HttpTask.Callback {

    /**
     * Only needs to differ from REQUEST_CHANGE_PHONE, since call switches on it.
     */
    private static final int REQUEST_SEND = 1;
    private static final int REQUEST_CHANGE_PHONE = 2;
    private Handler handler = new Handler();
    /**
     * Null until the first send, which sendCode treats the same as a finished countdown.
     */
    private LoginActivity.CodeGetTimer timer = null;
    /**
     * Set by findPhone before the check, so it holds the last text read even when that text was
     * rejected.
     */
    private String phone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_mobile);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_mobile_resend:
                // The resend button is passed on, so the progress display and the countdown both
                // act on it.
                if (findPhone()) {
                    sendCode((Button) v);
                }
                break;

            case R.id.change_mobile_submit:
                if (findPhone()) {
                    // The code is not checked here; a rejected code comes back as 1042 and is
                    // marked on the code field in call.
                    String code = ((EditText) findViewById(R.id.change_mobile_code)).getText().toString();
                    network(new RequestUserChangePhone(phone, code), REQUEST_CHANGE_PHONE, v, getString(R.string.submit_network));
                }
                break;

            case R.id.title_bar_left:
                finish();
                break;
        }
    }

    /**
     * The same rule as sharing: at least 6 digits, and exactly 11 in zone 86.
     */
    private boolean findPhone() {
        EditText phoneEdit = (EditText) findViewById(R.id.change_mobile_phone);
        phone = phoneEdit.getText().toString();
        // With region_code "86", a 10-digit number fails and an 11-digit one passes; with another
        // zone, "123456" passes. If no zone is stored, the lookup gives null and only the 6-digit
        // minimum applies.
        if (phone.length() < 6 || ("86".equals(KVData.getString("region_code", null)) && phone.length() != 11)) {
            phoneEdit.setError(getString(R.string.login_username_format));
            phoneEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * A code is sent only when no countdown is running, as on the login pages.
     */
    private void sendCode(Button resendView) {
        if (timer == null || timer.leftTime <= 0) {
            network(new RequestSendCode(KVData.getString("region_code", null), phone), REQUEST_SEND, resendView,
                    getString(R.string.login_code_send_network));
            // The countdown starts before the server answers, so further taps are ignored until it
            // ends or a failed send stops it.
            timer = new LoginActivity.CodeGetTimer(handler, resendView);
            handler.post(timer);
        }
    }

    private void network(HttpRequest request, int requestCode, View view, CharSequence message) {
        new SyncHttpTask(this, new HttpTask(request, this, requestCode)).start(view, message);
    }

    @Override
    public void call(final int requestCode, final int resultCode, Object result) {
        // The HTTP callback may come off the main thread, so the UI work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    case REQUEST_SEND:
                        if (resultCode == 200) {
                            Toast.makeText(ChangeMobileActivity.this, getString(R.string.login_code_send_hint, phone),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // timer is never null here, since a send request is only issued from
                            // sendCode, which sets it right after.
                            timer.stop();
                            Snackbar.make(findViewById(R.id.change_mobile_submit),
                                    Tools.getErrorText(ChangeMobileActivity.this, resultCode), Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    case REQUEST_CHANGE_PHONE:
                        if (resultCode == 200) {
                            // RESULT_OK lets the calling screen pick up the new number.
                            setResult(RESULT_OK);
                            finish();
                        } else if (resultCode == 1042) {
                            EditText code = (EditText) findViewById(R.id.change_mobile_code);
                            code.setError(Tools.getErrorText(ChangeMobileActivity.this, resultCode));
                            code.requestFocus();
                        } else {
                            Snackbar.make(findViewById(R.id.change_mobile_submit),
                                    Tools.getErrorText(ChangeMobileActivity.this, resultCode), Snackbar.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
    }
}
