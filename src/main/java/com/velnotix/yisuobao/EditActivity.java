/*
 * A screen that edits either the "sh" lock or one lock chosen by id, depending on the intent
 * extras. In sh mode it offers a name and a password and hints the stored password in masked form.
 * For a BLE lock it loads the Lock from DataManager and shows an unlock-mode switch. For locks
 * that are not granted and not "Ulock" it also reads and toggles the low-battery auto-unlock
 * setting over BLE. Submitting sends RequestShlockPut or RequestLockEdit through SyncHttpTask;
 * call handles the reply, and onReceive handles BLE events.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.ble.BleEngine;
import com.velnotix.elocsdk.ble.BleStatus;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestLockEdit;
import com.velnotix.elocsdk.network.request.RequestLockGet;
import com.velnotix.elocsdk.network.request.RequestShlockPut;

public class EditActivity extends BaseActivity implements View.OnClickListener, HttpTask.Callback, BleEngine.Callback {

    /**
     * Passed with each edit request and checked again in call to recognize its reply.
     */
    private static final int REQUEST_EDIT = 1;
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_SH = "sh";
    public static final String EXTRA_IS_BLE = "isBle";
    /**
     * Lock id from EXTRA_ID; it is 0 when the extra is absent.
     */
    private int id;
    private boolean sh;
    private boolean isBle;
    private boolean init = false;
    private Lock lock;
    private BleEngine ble;
    /**
     * The last auto-unlock value read from the lock or sent to it. It picks the toast text when
     * OP_COMPLETE arrives.
     */
    private boolean autoUnlock;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit);
        id = getIntent().getIntExtra(EXTRA_ID, 0);
        sh = getIntent().getBooleanExtra(EXTRA_SH, false);
        isBle = getIntent().getBooleanExtra(EXTRA_IS_BLE, false);

        // When both extras are set, sh mode wins and the BLE branch is skipped.
        if (sh) {
            ((EditText) findViewById(R.id.edit_name)).setText(getString(R.string.sh_name));
            findViewById(R.id.edit_password_text).setVisibility(View.VISIBLE);
            String password = KVData.getString("sh_password", null);
            String hint;
            // Every character except the last two becomes '*'. For example, "abcdefgh" (8 chars)
            // gives six stars from i = 2..7, then "gh": "******gh". An absent password, or one
            // shorter than 6, shows the generic hint instead.
            if (password != null && password.length() >= 6) {
                StringBuilder placeholder = new StringBuilder(password.length());
                for (int i = 2; i < password.length(); i++) {
                    placeholder.append('*');
                }
                placeholder.append(password.substring(password.length() - 2));
                hint = placeholder.toString();
            } else {
                hint = getString(R.string.sh_password);
            }
            TextView editPassword = (TextView) findViewById(R.id.edit_password);
            editPassword.setHint(hint);
            editPassword.setVisibility(View.VISIBLE);
            // No other result is set anywhere in this class.
            setResult(RESULT_CANCELED);
        } else if (isBle) {
            DataManager dataManager = DataManager.newInstance(this);
            lock = dataManager.getLockById(id);
            // An unknown id leaves the layout without the BLE controls.
            if (lock == null) {
                return;
            }
            // Granted locks hide the name fields but still reach the unlock-mode switch below.
            // Non-granted "Ulock" locks return early and get neither switch.
            if (lock.isGrant()) {
                findViewById(R.id.edit_name_hint).setVisibility(View.GONE);
                findViewById(R.id.edit_name).setVisibility(View.GONE);
            } else {
                Lock.ExtraInfo info = lock.getExtraInfo();
                if (info != null && info.getLockType().equals("Ulock")) {
                    return;
                }
                SwitchCompat autoUnlockView = (SwitchCompat) findViewById(R.id.edit_auto_unlock);
                // The switch stays disabled until onReceive gets AUTO_UNLOCK_ON_LOW_POWER. When no
                // engine is returned, it stays disabled.
                autoUnlockView.setEnabled(false);
                autoUnlockView.setVisibility(View.VISIBLE);
                ble = Tools.getBleEngineSafe(this, false);
                if (ble != null) {
                    try {
                        // The reply arrives through this activity's onReceive.
                        ble.getAutoUnlockForLowBattery(lock.getSn(), lock.getBleKey(), this);
                    } catch (IllegalStateException e) {
                        Tools.showToast(this, R.string.ble_not_enabled, Toast.LENGTH_LONG);
                    } catch (Exception e) {
                        Tools.showToast(this, e.getLocalizedMessage(), Toast.LENGTH_LONG);
                    }
                }
            }

            SwitchCompat unlockModeView = (SwitchCompat) findViewById(R.id.edit_unlock_mode);
            unlockModeView.setVisibility(View.VISIBLE);
            // The switch is checked for any unlock mode other than 1. The listener passes the
            // inverse of the checked state to setModeToggle.
            unlockModeView.setChecked(lock.getUnlockMode() != 1);
            unlockModeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    lock.setModeToggle(!isChecked);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                boolean finish;
                // An empty field turns into null, which here means "leave unchanged".
                String name = ((EditText) findViewById(R.id.edit_name)).getText().toString();
                if (name.isEmpty()) {
                    name = null;
                }
                String password = ((EditText) findViewById(R.id.edit_password)).getText().toString();
                if (password.isEmpty()) {
                    password = null;
                }

                if (sh) {
                    // In sh mode either field triggers a request. With both fields empty, the
                    // screen closes without any network call.
                    if (name != null || password != null) {
                        network(new RequestShlockPut(name, password), REQUEST_EDIT, v, getString(R.string.submit_network));
                        finish = false;
                    } else {
                        finish = true;
                    }
                } else {
                    // Outside sh mode only the name is sent, and the password field is ignored.
                    // For granted locks the name field is hidden and so empty, and submit just
                    // closes the screen.
                    if (name != null) {
                        network(new RequestLockEdit(id, name), REQUEST_EDIT, v, getString(R.string.submit_network));
                        finish = false;
                    } else {
                        finish = true;
                    }
                }
                if (finish) {
                    finish();
                }
                break;

            case R.id.title_bar_left:
                finish();
                break;
        }
    }

    private void network(HttpRequest request, int requestCode, View view, CharSequence message) {
        // Wraps the HttpTask so the reply comes back to call with requestCode; view and message go
        // to SyncHttpTask.start.
        new SyncHttpTask(this, new HttpTask(request, this, requestCode)).start(view, message);
    }

    @Override
    public void call(final int requestCode, final int resultCode, Object result) {
        // Handles the reply on the UI thread, since it touches views and finishes the activity.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestCode == REQUEST_EDIT) {
                    if (resultCode == 200) {
                        // 更新列表
                        new HttpTask(new RequestLockGet()).startParallel();
                        finish();
                    } else {
                        Snackbar.make(findViewById(R.id.edit_name), Tools.getErrorText(EditActivity.this, resultCode), Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onReceive(int code, final Object data) {
        switch (code) {
            case BleStatus.SCAN_FAILED:
                Snackbar.make(findViewById(R.id.edit_auto_unlock), R.string.ble_scan_fail, Snackbar.LENGTH_LONG).show();
                break;

            case BleStatus.CONNECT:
                // For CONNECT, data is an Integer status; 0 means success, and any other value is
                // put into the message.
                Integer status = (Integer) data;
                if (status != 0) {
                    Snackbar.make(findViewById(R.id.edit_auto_unlock),
                            getString(R.string.ble_connect_fail, status), Snackbar.LENGTH_LONG).show();
                }
                break;

            case BleStatus.SCAN_STOP:
                // For SCAN_STOP, data is a Boolean; false means the lock was not found during the
                // scan.
                Boolean exist = (Boolean) data;
                if (!exist) {
                    Snackbar.make(findViewById(R.id.edit_auto_unlock), R.string.no_ble_lock, Snackbar.LENGTH_LONG).show();
                }
                break;

            case BleStatus.OP_COMPLETE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast reflects the value last sent from the switch listener.
                        Tools.showToast(EditActivity.this, autoUnlock ? R.string.ble_auto_unlock_on_low_power_set : R.string.ble_auto_unlock_on_low_power_unset, Toast.LENGTH_SHORT);
                        SwitchCompat autoUnlockView = (SwitchCompat) findViewById(R.id.edit_auto_unlock);
                        // Guards against the switch view being missing when this runs.
                        if (autoUnlockView == null) {
                            return;
                        }
                        autoUnlockView.setEnabled(true);
                    }
                });
                break;

            case BleStatus.AUTO_UNLOCK_ON_LOW_POWER:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SwitchCompat autoUnlockView = (SwitchCompat) findViewById(R.id.edit_auto_unlock);
                        // For AUTO_UNLOCK_ON_LOW_POWER, data is the lock's current Boolean
                        // setting.
                        autoUnlock = (boolean) data;
                        autoUnlockView.setChecked(autoUnlock);
                        autoUnlockView.setEnabled(true);
                        init = true;
                        // The listener is attached only after setChecked, so showing the value
                        // read from the lock does not send it back. Each toggle writes the new
                        // value, and OP_COMPLETE reports the result.
                        autoUnlockView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                autoUnlock = isChecked;
                                try {
                                    ble.setAutoUnlockForLowBattery(lock.getSn(), lock.getBleKey(), autoUnlock, BleEngine.Companion.completeAt(EditActivity.this, BleStatus.DATA_SEND));
                                } catch (IllegalStateException e) {
                                    Tools.showToast(EditActivity.this, R.string.ble_not_enabled, Toast.LENGTH_LONG);
                                    // Besides the toast, the SDK is asked to turn Bluetooth on.
                                    ElocSDK.INSTANCE.enableBle(EditActivity.this);
                                } catch (Exception e) {
                                    Tools.showToast(EditActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG);
                                }
                            }
                        });
                    }
                });
                break;
        }
    }
}
