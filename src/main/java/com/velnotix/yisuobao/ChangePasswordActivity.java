/*
 * Changes the password of the account stored at login by checking the old and new passwords
 * locally, then sending both in one request. The server's answer is routed by result code: errors
 * tied to a field go onto that field, and everything else goes to a snackbar.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestUserChangePassword;

/**
 * Changes the password with the current one, no SMS code. On success the screen closes with
 * RESULT_OK, and UserActivity reports it.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener, HttpTask.Callback {

    /**
     * The only request this screen makes, so call never needs to check the request code.
     */
    private static final int REQUEST_CHANGE_PASSWORD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_password_submit:
                EditText oldEdit = (EditText) findViewById(R.id.change_password_old);
                EditText newEdit = (EditText) findViewById(R.id.change_password_new);
                String oldPassword = oldEdit.getText().toString();
                String newPassword = newEdit.getText().toString();
                // Both must fit the login rule of 6 to 32 characters.
                if (!checkLength(oldEdit, oldPassword) || !checkLength(newEdit, newPassword)) {
                    // The || stops at the first failure, so when the old password is too short the
                    // new one is not checked or marked.
                    break;
                }
                // The account is the one stored at login: phone number and zone.
                network(new RequestUserChangePassword(KVData.getString("username", null),
                                KVData.getString("region_code", null), oldPassword, newPassword, null),
                        REQUEST_CHANGE_PASSWORD, v, getString(R.string.submit_network));
                break;

            case R.id.title_bar_left:
                finish();
                break;
        }
    }

    /**
     * Bounds are inclusive: 6 and 32 characters pass, while 5 and 33 fail.
     */
    private boolean checkLength(EditText edit, String password) {
        if (password.length() < 6 || password.length() > 32) {
            edit.setError(getString(R.string.login_password_length));
            edit.requestFocus();
            return false;
        }
        return true;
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
                // Switches on resultCode alone, since one request type is in flight.
                switch (resultCode) {
                    case 200:
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 1110: {
                        // wrong current password
                        EditText oldEdit = (EditText) findViewById(R.id.change_password_old);
                        oldEdit.setError(Tools.getErrorText(ChangePasswordActivity.this, resultCode));
                        oldEdit.requestFocus();
                    } break;
                    // This code is reported on the new-password field.
                    case 1001: {
                        EditText newEdit = (EditText) findViewById(R.id.change_password_new);
                        newEdit.setError(Tools.getErrorText(ChangePasswordActivity.this, resultCode));
                        newEdit.requestFocus();
                    } break;
                    // Negative codes come from the network layer and get the generic network text
                    // from Tools.getErrorText.
                    default:
                        Snackbar.make(findViewById(R.id.change_password_submit),
                                Tools.getErrorText(ChangePasswordActivity.this, resultCode), Snackbar.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }
}
