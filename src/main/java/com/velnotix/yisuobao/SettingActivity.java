/*
 * Settings screen that loads stored values from KVData into its controls and writes each user
 * change straight back with putAndApply. The activity is the listener for every control and tells
 * them apart by view id. Listeners are attached after the initial values are set, so loading does
 * not write anything back. The setting_low switch also passes its mode to the running SonicEngine
 * when one exists.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.sonic.SonicEngine;

public class SettingActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting);

        SeekBar volumeView;
        Switch switchView;
        Spinner spinnerView;

        volumeView = (SeekBar)findViewById(R.id.setting_volume_music);
        // 25 is used when no volume has been stored yet.
        volumeView.setProgress(KVData.getInt("music_volume", 25));
        volumeView.setOnSeekBarChangeListener(this);

        volumeView = (SeekBar)findViewById(R.id.setting_volume_data);
        volumeView.setProgress(KVData.getInt("data_volume", 100));
        volumeView.setOnSeekBarChangeListener(this);

        switchView = (Switch)findViewById(R.id.setting_shake);
        switchView.setChecked(KVData.getBoolean("shake", false));
        switchView.setOnCheckedChangeListener(this);

        switchView = (Switch)findViewById(R.id.setting_low);
        // mode is stored as the integer 0 or 1, and the switch shows on for any positive value.
        switchView.setChecked(KVData.getInt("mode", 0) > 0);
        switchView.setOnCheckedChangeListener(this);

        spinnerView = (Spinner)findViewById(R.id.ble_mode);
        // ble_mode is stored as the spinner position, so it depends on the order of the spinner's
        // entries.
        spinnerView.setSelection(KVData.getInt("ble_mode", 0));
        spinnerView.setOnItemSelectedListener(this);

        switchView = (Switch)findViewById(R.id.setting_vibrate);
        // vibrate defaults to 1, which means on.
        switchView.setChecked(KVData.getInt("vibrate", 1) > 0);
        switchView.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_bar_left:
                onBackPressed();
            break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are stored; values set from code are ignored.
        if (!fromUser){
            return;
        }

        switch (seekBar.getId()){
            case R.id.setting_volume_music:
                KVData.putAndApply("music_volume", progress);
            break;

            case R.id.setting_volume_data:
                KVData.putAndApply("data_volume", progress);
            break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.setting_shake:
                KVData.putAndApply("shake", isChecked);
            break;

            case R.id.setting_low:
                // The value is stored and also applied to the live engine; when getInstance
                // returns null, only the stored value changes.
                KVData.putAndApply("mode", isChecked ? 1 : 0);

                SonicEngine engine = SonicEngine.getInstance();
                if (engine != null){
                    engine.setMode(isChecked ? 1: 0);
                }
            break;

            case R.id.setting_vibrate:
                KVData.putAndApply("vibrate", isChecked ? 1: 0);
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A Spinner may report its initial selection once it is laid out, which stores the same
        // position again.
        switch (parent.getId()){
            case R.id.ble_mode:
                KVData.putAndApply("ble_mode", position);
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
