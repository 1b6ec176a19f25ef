/*
 * Turns one nearby-device row layout into a binding with typed name and RSSI text views. inflate
 * creates the row detached, optionally adds it to parent, then calls bind, which finds both views
 * or throws with the missing one's resource name.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

/**
 * Binds R.layout.device_nearby_item: a LinearLayout row with the device name and its RSSI, both
 * required.
 */
public final class DeviceNearbyItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deviceName;

  @NonNull
  public final TextView deviceRssi;

  private DeviceNearbyItemBinding(@NonNull LinearLayout rootView, @NonNull TextView deviceName,
      @NonNull TextView deviceRssi) {
    this.rootView = rootView;
    this.deviceName = deviceName;
    this.deviceRssi = deviceRssi;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceNearbyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceNearbyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the row as the returned root, so parent only
    // supplies layout params; parent may be null when attachToParent is false.
    View root = inflater.inflate(R.layout.device_nearby_item, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceNearbyItemBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.device_name;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // Reached only once device_name was found, so a failure here names device_rssi in the
      // message.
      id = R.id.device_rssi;
      TextView deviceRssi = ViewBindings.findChildViewById(rootView, id);
      if (deviceRssi == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the row's root is not a LinearLayout.
      return new DeviceNearbyItemBinding((LinearLayout) rootView, deviceName, deviceRssi);
    }
    // getResourceName gives the full package:id/name form of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
