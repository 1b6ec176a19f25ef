/*
 * Wraps the nearby-device list layout, whose root view is itself the list. inflate builds it
 * detached, optionally adds it to parent, and bind casts the root and stores it in both fields.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.velnotix.yisuobao.R;

/**
 * Binds R.layout.device_nearby_list, whose root is the RecyclerView device_nearby_list itself, so
 * binding cannot fail on a missing id.
 */
public final class DeviceNearbyListBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView deviceNearbyList;

  private DeviceNearbyListBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView deviceNearbyList) {
    this.rootView = rootView;
    this.deviceNearbyList = deviceNearbyList;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceNearbyListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceNearbyListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the RecyclerView itself the returned root, which bind then casts.
    View root = inflater.inflate(R.layout.device_nearby_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceNearbyListBinding bind(@NonNull View rootView) {
    // Needed because casting null does not throw; without this check a null root would give a
    // binding whose two fields are both null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws if the root is not a RecyclerView.
    RecyclerView deviceNearbyList = (RecyclerView) rootView;
    // Both fields hold the same object, so getRoot and deviceNearbyList can be used
    // interchangeably.
    return new DeviceNearbyListBinding(deviceNearbyList, deviceNearbyList);
  }
}
