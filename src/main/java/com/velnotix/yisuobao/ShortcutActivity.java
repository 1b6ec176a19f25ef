/*
 * Opens a single lock by id with just an unlock button, set up for either Bluetooth or sound-based
 * unlocking depending on the lock. onCreate initialises the SDK and loads the lock. For a sound
 * lock, the SonicEngine gets the lock and is resumed and paused with the activity, and its state
 * changes drive the button. A missing lock leaves the button disabled with a persistent error.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.ble.BleEngine;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.sonic.SonicEngine;

public class ShortcutActivity extends BaseActivity
        implements HttpTask.Callback, SonicEngine.OnStateChangeListener {
    
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_AUTO_PLAY = "auto_play";

    private DataManager     dataManager;
    private SonicEngine     sonicEngine;
    private BleEngine       ble;
    private Lock            lock;

    private ToolTip toolTip;
    private ButtonView      buttonView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ElocSDK.INSTANCE.init(getApplicationContext());
        ElocSDK.INSTANCE.prepareUserOption("YOUR_APP_ID", "YOUR_APP_SECRET");

        setContentView(R.layout.shortcut);

        toolTip = new ToolTip(this);

        dataManager = DataManager.newInstance(this);
        // Clearing both listeners keeps lock and grant changes from calling back into this screen.
        dataManager.setOnLocksChangeListener(null);
        dataManager.setOnGrantsChangeListener(null);
        sonicEngine = SonicEngine.newInstance(this);

        buttonView  = findViewById(R.id.home_main_button);

        // -1 is used when the extra is absent; a null lock from initLockById disables the button
        // below.
        int id = getIntent().getIntExtra(EXTRA_ID, -1);

        lock = dataManager.initLockById(id);

        if (lock == null) {
            buttonView.setMode(ButtonView.MODE_NONE);
            buttonView.setEnabled(false);
            Snackbar.make(buttonView, R.string.error_1031, Snackbar.LENGTH_INDEFINITE).show();
        } else {
            if (lock.isBle()) {
                buttonView.setMode(ButtonView.MODE_BLE);

                if (ble == null) {
                    ble = Tools.getBleEngineSafe(this, false);
                }

            } else {
                buttonView.setMode(ButtonView.MODE_SONIC);
                sonicEngine.setLock(lock);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Only sound locks tie the sonic engine to the activity lifecycle; the listener is
        // attached in every case and removed again in onPause.
        if (lock != null && !lock.isBle()) {
            sonicEngine.onResume();
        }
        sonicEngine.setListener(this);
    }

    @Override
    protected void onPause() {
        if (lock != null && !lock.isBle()) {
            sonicEngine.onPause();
        }
        sonicEngine.setListener(null);
        super.onPause();
    }

    public void onClick(View view) {
        onBackPressed();
    }

    @Override
    public void call(int request_code, int response, Object data) {

    }

    @Override
    public void onChange(int status) {
        // Success states are not forwarded, so the button only reflects the other states.
        if (buttonView != null && status != STATUS_SUCCESS) {
            buttonView.onChange(status);
        }
    }
}
