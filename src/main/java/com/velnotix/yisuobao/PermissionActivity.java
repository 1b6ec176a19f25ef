/*
 * Lists three runtime permissions (internet, camera, audio recording), each with a granted or
 * denied label, and lets the user tap a row to have that Permission object check it. onCreate
 * fills the labels once from hasPermission. onClick maps each row id to its Permission and sends
 * the title bar's left item to back navigation.
 */
package com.velnotix.yisuobao;

import android.Manifest;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each Permission bundles an icon, an explanation string and the manifest permission name;
     * these three fields are shared by onCreate and onClick.
     */
    Permission internet = new Permission(R.drawable.permission_internet, R.string.permission_internet_text, Manifest.permission.INTERNET);
    Permission camera = new Permission(R.drawable.permission_camera, R.string.permission_camera_text, Manifest.permission.CAMERA);
    Permission record = new Permission(R.drawable.permission_record_audio, R.string.permission_record_audio_text, Manifest.permission.RECORD_AUDIO);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission);

        TextView tvinternet = (TextView) findViewById(R.id.permission_internet_status);
        tvinternet.setText(internet.hasPermission(this) ? R.string.permission_granted : R.string.permission_denied);
        TextView tvcamera = (TextView) findViewById(R.id.permission_camera_status);
        tvcamera.setText(camera.hasPermission(this) ? R.string.permission_granted : R.string.permission_denied);
        TextView tvrecord = (TextView) findViewById(R.id.permission_record_audio_status);
        tvrecord.setText(record.hasPermission(this) ? R.string.permission_granted : R.string.permission_denied);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_left:
                onBackPressed();
                break;
            case R.id.permission_internet:
                // The status labels are not rewritten here, so they keep showing the state read in
                // onCreate until the activity is created again.
                internet.checkPermission(this);
                break;
            case R.id.permission_camera:
                camera.checkPermission(this);
                break;
            case R.id.permission_record_audio:
                record.checkPermission(this);
                break;
        }
    }
}
