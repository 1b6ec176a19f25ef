/*
 * Binds the permission layout, made of three FrameLayout rows for camera, internet and record
 * audio, each paired with a TextView for its status. Inflation hands the root to bind, which
 * resolves all six children by id in one fixed sequence. It stops at the first one absent. Only
 * when all six exist does it build the holder, so no field of a returned binding is ever null.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class PermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout permissionCamera;

  @NonNull
  public final TextView permissionCameraStatus;

  @NonNull
  public final FrameLayout permissionInternet;

  @NonNull
  public final TextView permissionInternetStatus;

  @NonNull
  public final FrameLayout permissionRecordAudio;

  @NonNull
  public final TextView permissionRecordAudioStatus;

  private PermissionBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout permissionCamera, @NonNull TextView permissionCameraStatus,
      @NonNull FrameLayout permissionInternet, @NonNull TextView permissionInternetStatus,
      @NonNull FrameLayout permissionRecordAudio,
      @NonNull TextView permissionRecordAudioStatus) {
    this.rootView = rootView;
    this.permissionCamera = permissionCamera;
    this.permissionCameraStatus = permissionCameraStatus;
    this.permissionInternet = permissionInternet;
    this.permissionInternetStatus = permissionInternetStatus;
    this.permissionRecordAudio = permissionRecordAudio;
    this.permissionRecordAudioStatus = permissionRecordAudioStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated against the parent but unattached, so bind receives the new root itself
    // rather than the parent. It is then added by hand when asked. A true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionBinding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      // Each row is checked before its status text, and the rows go camera, internet, record
      // audio; that order decides which id the error names when several are absent.
      id = R.id.permission_camera;
      FrameLayout permissionCamera = ViewBindings.findChildViewById(rootView, id);
      if (permissionCamera == null) {
        break missingId;
      }

      id = R.id.permission_camera_status;
      TextView permissionCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (permissionCameraStatus == null) {
        break missingId;
      }

      id = R.id.permission_internet;
      FrameLayout permissionInternet = ViewBindings.findChildViewById(rootView, id);
      if (permissionInternet == null) {
        break missingId;
      }

      id = R.id.permission_internet_status;
      TextView permissionInternetStatus = ViewBindings.findChildViewById(rootView, id);
      if (permissionInternetStatus == null) {
        break missingId;
      }

      id = R.id.permission_record_audio;
      FrameLayout permissionRecordAudio = ViewBindings.findChildViewById(rootView, id);
      if (permissionRecordAudio == null) {
        break missingId;
      }

      id = R.id.permission_record_audio_status;
      TextView permissionRecordAudioStatus = ViewBindings.findChildViewById(rootView, id);
      if (permissionRecordAudioStatus == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; the six children keep the order of the
      // lookups.
      return new PermissionBinding((LinearLayout) rootView, permissionCamera,
          permissionCameraStatus, permissionInternet, permissionInternetStatus,
          permissionRecordAudio, permissionRecordAudioStatus);
    }
    // getResourceName turns the int id into package:type/entry form. For example, if only the
    // camera status text is absent, the message ends in
    // "com.velnotix.yisuobao:id/permission_camera_status".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
