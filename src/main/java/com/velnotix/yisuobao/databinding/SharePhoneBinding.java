/*
 * Binds the share_phone layout. It holds the phone and zone entry fields, a phone picker icon,
 * start and end DateTimePickers, message and filter fields, name and serial texts, and a submit
 * button. Inflation routes the new root into bind. Bind resolves eleven children by id in a fixed
 * order and stops at the first missing one. Only when all eleven exist does it return a binding
 * whose public fields callers then use directly.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.DateTimePicker;
import com.velnotix.yisuobao.R;

public final class SharePhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText loginZone;

  @NonNull
  public final TextView loginZoneText;

  @NonNull
  public final ImageView pickPhone;

  @NonNull
  public final DateTimePicker shareEnd;

  @NonNull
  public final TextView shareFilter;

  @NonNull
  public final EditText shareMessage;

  @NonNull
  public final TextView shareName;

  @NonNull
  public final EditText sharePhone;

  @NonNull
  public final TextView shareSn;

  @NonNull
  public final DateTimePicker shareStart;

  @NonNull
  public final Button submit;

  private SharePhoneBinding(@NonNull LinearLayout rootView, @NonNull EditText loginZone,
      @NonNull TextView loginZoneText, @NonNull ImageView pickPhone,
      @NonNull DateTimePicker shareEnd, @NonNull TextView shareFilter,
      @NonNull EditText shareMessage, @NonNull TextView shareName, @NonNull EditText sharePhone,
      @NonNull TextView shareSn, @NonNull DateTimePicker shareStart, @NonNull Button submit) {
    this.rootView = rootView;
    this.loginZone = loginZone;
    this.loginZoneText = loginZoneText;
    this.pickPhone = pickPhone;
    this.shareEnd = shareEnd;
    this.shareFilter = shareFilter;
    this.shareMessage = shareMessage;
    this.shareName = shareName;
    this.sharePhone = sharePhone;
    this.shareSn = shareSn;
    this.shareStart = shareStart;
    this.submit = submit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SharePhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SharePhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attach stays false, so inflate returns the new root
    // rather than the parent; attaching by hand afterwards requires a non-null parent.
    View root = inflater.inflate(R.layout.share_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SharePhoneBinding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      // The zone field is checked first and the submit button last; whichever absent child comes
      // earliest in this sequence is the one the error names.
      id = R.id.login_zone;
      EditText loginZone = ViewBindings.findChildViewById(rootView, id);
      if (loginZone == null) {
        break missingId;
      }

      id = R.id.login_zone_text;
      TextView loginZoneText = ViewBindings.findChildViewById(rootView, id);
      if (loginZoneText == null) {
        break missingId;
      }

      id = R.id.pick_phone;
      ImageView pickPhone = ViewBindings.findChildViewById(rootView, id);
      if (pickPhone == null) {
        break missingId;
      }

      id = R.id.share_end;
      // Both time pickers must be DateTimePicker instances or subclasses; another class under
      // these ids throws ClassCastException at the assignment.
      DateTimePicker shareEnd = ViewBindings.findChildViewById(rootView, id);
      if (shareEnd == null) {
        break missingId;
      }

      id = R.id.share_filter;
      TextView shareFilter = ViewBindings.findChildViewById(rootView, id);
      if (shareFilter == null) {
        break missingId;
      }

      id = R.id.share_message;
      EditText shareMessage = ViewBindings.findChildViewById(rootView, id);
      if (shareMessage == null) {
        break missingId;
      }

      id = R.id.share_name;
      TextView shareName = ViewBindings.findChildViewById(rootView, id);
      if (shareName == null) {
        break missingId;
      }

      id = R.id.share_phone;
      EditText sharePhone = ViewBindings.findChildViewById(rootView, id);
      if (sharePhone == null) {
        break missingId;
      }

      id = R.id.share_sn;
      TextView shareSn = ViewBindings.findChildViewById(rootView, id);
      if (shareSn == null) {
        break missingId;
      }

      id = R.id.share_start;
      DateTimePicker shareStart = ViewBindings.findChildViewById(rootView, id);
      if (shareStart == null) {
        break missingId;
      }

      // Submit is the last lookup, so it is reported only when every other child was found.
      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      // The root must be a LinearLayout for the cast; the eleven children keep their lookup order.
      return new SharePhoneBinding((LinearLayout) rootView, loginZone, loginZoneText, pickPhone,
          shareEnd, shareFilter, shareMessage, shareName, sharePhone, shareSn, shareStart, submit);
    }
    // The reported name takes the form "com.velnotix.yisuobao:id/login_zone" when the first view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
