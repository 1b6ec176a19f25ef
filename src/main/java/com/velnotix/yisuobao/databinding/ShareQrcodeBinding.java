/*
 * Wraps the share_qrcode layout so callers reach its root LinearLayout and seven child views
 * through final fields instead of repeated id lookups. Both inflate overloads funnel into the
 * three-argument form, which inflates the layout and hands the result to bind. bind looks up each
 * required child in turn and calls the private constructor only when all are found. Once built,
 * the object holds fixed references and has no other state.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class ShareQrcodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button copyButton;

  @NonNull
  public final Button refresh;

  @NonNull
  public final ProgressBar shareQrcodeProgress;

  @NonNull
  public final ImageView shareQrcodeQrcode;

  @NonNull
  public final TextView shareQrcodeStatus;

  @NonNull
  public final TextView shareQrcodeString;

  /**
   * Private, so instances come only from bind, after every argument has been found under the root.
   */
  private ShareQrcodeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttonLayout,
      @NonNull Button copyButton, @NonNull Button refresh, @NonNull ProgressBar shareQrcodeProgress,
      @NonNull ImageView shareQrcodeQrcode, @NonNull TextView shareQrcodeStatus,
      @NonNull TextView shareQrcodeString) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.copyButton = copyButton;
    this.refresh = refresh;
    this.shareQrcodeProgress = shareQrcodeProgress;
    this.shareQrcodeQrcode = shareQrcodeQrcode;
    this.shareQrcodeStatus = shareQrcodeStatus;
    this.shareQrcodeString = shareQrcodeString;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareQrcodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the layout is inflated without parent layout params and
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareQrcodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, because inflate with true would return the parent
    // instead of the layout root that bind needs. The parent still supplies the root's layout
    // params.
    View root = inflater.inflate(R.layout.share_qrcode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareQrcodeBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.button_layout;
      // findChildViewById searches the views beneath rootView, not rootView itself, and returns
      // null when the id is absent.
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.copy_button;
      Button copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.refresh;
      Button refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.share_qrcode_progress;
      ProgressBar shareQrcodeProgress = ViewBindings.findChildViewById(rootView, id);
      if (shareQrcodeProgress == null) {
        break missingId;
      }

      id = R.id.share_qrcode_qrcode;
      ImageView shareQrcodeQrcode = ViewBindings.findChildViewById(rootView, id);
      if (shareQrcodeQrcode == null) {
        break missingId;
      }

      id = R.id.share_qrcode_status;
      TextView shareQrcodeStatus = ViewBindings.findChildViewById(rootView, id);
      if (shareQrcodeStatus == null) {
        break missingId;
      }

      id = R.id.share_qrcode_string;
      TextView shareQrcodeString = ViewBindings.findChildViewById(rootView, id);
      if (shareQrcodeString == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // fails here with a ClassCastException.
      return new ShareQrcodeBinding((LinearLayout) rootView, buttonLayout, copyButton, refresh,
          shareQrcodeProgress, shareQrcodeQrcode, shareQrcodeStatus, shareQrcodeString);
    }
    // Reached only through a break, so id holds the first id that failed. For example, a missing
    // refresh button yields a name such as com.velnotix.yisuobao:id/refresh in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
