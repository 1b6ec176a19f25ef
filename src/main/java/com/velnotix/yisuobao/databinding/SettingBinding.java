/*
 * Binds the setting layout: a Spinner for ble_mode, three Switch toggles and two SeekBar volume
 * controls under a LinearLayout root. Inflation routes the root into bind. Bind resolves the six
 * children by id in one fixed order and stops at the first missing one. Only a complete set
 * produces a binding, so callers can read every public field without a null check.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class SettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner bleMode;

  @NonNull
  public final Switch settingLow;

  @NonNull
  public final Switch settingShake;

  @NonNull
  public final Switch settingVibrate;

  @NonNull
  public final SeekBar settingVolumeData;

  @NonNull
  public final SeekBar settingVolumeMusic;

  private SettingBinding(@NonNull LinearLayout rootView, @NonNull Spinner bleMode,
      @NonNull Switch settingLow, @NonNull Switch settingShake, @NonNull Switch settingVibrate,
      @NonNull SeekBar settingVolumeData, @NonNull SeekBar settingVolumeMusic) {
    this.rootView = rootView;
    this.bleMode = bleMode;
    this.settingLow = settingLow;
    this.settingShake = settingShake;
    this.settingVibrate = settingVibrate;
    this.settingVolumeData = settingVolumeData;
    this.settingVolumeMusic = settingVolumeMusic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed for layout params but attach stays false, so inflate returns the new
    // root instead of the parent. Attaching happens here only on request, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingBinding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      // The spinner is resolved first, then the switches low, shake, vibrate, then the data and
      // music seek bars; with several absent, the first in this order is named.
      id = R.id.ble_mode;
      Spinner bleMode = ViewBindings.findChildViewById(rootView, id);
      if (bleMode == null) {
        break missingId;
      }

      id = R.id.setting_low;
      // These lookups expect the platform android.widget.Switch; a view of another class under the
      // id throws ClassCastException at the assignment.
      Switch settingLow = ViewBindings.findChildViewById(rootView, id);
      if (settingLow == null) {
        break missingId;
      }

      id = R.id.setting_shake;
      Switch settingShake = ViewBindings.findChildViewById(rootView, id);
      if (settingShake == null) {
        break missingId;
      }

      id = R.id.setting_vibrate;
      Switch settingVibrate = ViewBindings.findChildViewById(rootView, id);
      if (settingVibrate == null) {
        break missingId;
      }

      id = R.id.setting_volume_data;
      // Each volume id must name a SeekBar or a subclass, for the same reason.
      SeekBar settingVolumeData = ViewBindings.findChildViewById(rootView, id);
      if (settingVolumeData == null) {
        break missingId;
      }

      id = R.id.setting_volume_music;
      SeekBar settingVolumeMusic = ViewBindings.findChildViewById(rootView, id);
      if (settingVolumeMusic == null) {
        break missingId;
      }

      // The root must be a LinearLayout for the cast; the fields take the children in lookup
      // order.
      return new SettingBinding((LinearLayout) rootView, bleMode, settingLow, settingShake,
          settingVibrate, settingVolumeData, settingVolumeMusic);
    }
    // With only the music bar absent, for instance, the name resolves to
    // "com.velnotix.yisuobao:id/setting_volume_music".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
