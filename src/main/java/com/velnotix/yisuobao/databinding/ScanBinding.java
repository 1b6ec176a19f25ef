/*
 * Binds the scan layout, holding a flash icon, a hint text, a mask image, a switch icon and a
 * ScanView under a LinearLayout root. Inflation always ends in bind. Bind resolves the five
 * children by id in a fixed sequence and stops at the first absent one. A returned binding
 * therefore has every field set, and callers reach the scan surface and its controls through these
 * public fields.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;
import com.velnotix.yisuobao.ScanView;

public final class ScanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView scanFlash;

  @NonNull
  public final TextView scanHint;

  @NonNull
  public final ImageView scanMask;

  @NonNull
  public final ImageView scanSwitch;

  @NonNull
  public final ScanView scanView;

  private ScanBinding(@NonNull LinearLayout rootView, @NonNull ImageView scanFlash,
      @NonNull TextView scanHint, @NonNull ImageView scanMask, @NonNull ImageView scanSwitch,
      @NonNull ScanView scanView) {
    this.rootView = rootView;
    this.scanFlash = scanFlash;
    this.scanHint = scanHint;
    this.scanMask = scanMask;
    this.scanSwitch = scanSwitch;
    this.scanView = scanView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against the parent without attaching gives the new root back for bind. It is added
    // to the parent afterwards only on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanBinding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      // Lookups run flash, hint, mask, switch, view; when several children are absent, the
      // earliest in this order is the one reported.
      id = R.id.scan_flash;
      ImageView scanFlash = ViewBindings.findChildViewById(rootView, id);
      if (scanFlash == null) {
        break missingId;
      }

      id = R.id.scan_hint;
      TextView scanHint = ViewBindings.findChildViewById(rootView, id);
      if (scanHint == null) {
        break missingId;
      }

      id = R.id.scan_mask;
      ImageView scanMask = ViewBindings.findChildViewById(rootView, id);
      if (scanMask == null) {
        break missingId;
      }

      id = R.id.scan_switch;
      ImageView scanSwitch = ViewBindings.findChildViewById(rootView, id);
      if (scanSwitch == null) {
        break missingId;
      }

      id = R.id.scan_view;
      // The view under scan_view must be a ScanView or a subclass; any other class throws
      // ClassCastException at this assignment.
      ScanView scanView = ViewBindings.findChildViewById(rootView, id);
      if (scanView == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; the children are passed in lookup order.
      return new ScanBinding((LinearLayout) rootView, scanFlash, scanHint, scanMask, scanSwitch,
          scanView);
    }
    // The message names the first absent id, e.g. "Missing required view with ID:
    // com.velnotix.yisuobao:id/scan_hint".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
