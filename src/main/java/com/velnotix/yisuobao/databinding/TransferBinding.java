/*
 * Wraps the transfer layout, holding typed references to its root LinearLayout and seven children:
 * two EditText fields, three TextViews, an ImageView and a Button. Both inflate overloads end in
 * bind, which requires each child in a fixed order. bind constructs the binding when all seven are
 * present and otherwise throws, naming the first id that was not found.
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

import com.velnotix.yisuobao.R;

public final class TransferBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText loginZone;

  @NonNull
  public final TextView loginZoneText;

  @NonNull
  public final ImageView pickPhone;

  @NonNull
  public final TextView shareName;

  @NonNull
  public final TextView shareSn;

  @NonNull
  public final Button submit;

  @NonNull
  public final EditText transferPhone;

  private TransferBinding(@NonNull LinearLayout rootView, @NonNull EditText loginZone,
      @NonNull TextView loginZoneText, @NonNull ImageView pickPhone, @NonNull TextView shareName,
      @NonNull TextView shareSn, @NonNull Button submit, @NonNull EditText transferPhone) {
    this.rootView = rootView;
    this.loginZone = loginZone;
    this.loginZoneText = loginZoneText;
    this.pickPhone = pickPhone;
    this.shareName = shareName;
    this.shareSn = shareSn;
    this.submit = submit;
    this.transferPhone = transferPhone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TransferBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the caller must add the returned root to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns the layout root rather than the parent. The
    // manual addView below does the attaching, and it requires a non-null parent.
    View root = inflater.inflate(R.layout.transfer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TransferBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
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

      id = R.id.share_name;
      TextView shareName = ViewBindings.findChildViewById(rootView, id);
      if (shareName == null) {
        break missingId;
      }

      id = R.id.share_sn;
      TextView shareSn = ViewBindings.findChildViewById(rootView, id);
      if (shareSn == null) {
        break missingId;
      }

      id = R.id.submit;
      // R.id.submit is also looked up by TimeFilterPickerBinding, but the search is confined to
      // this rootView, so the two layouts do not interfere.
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.transfer_phone;
      EditText transferPhone = ViewBindings.findChildViewById(rootView, id);
      if (transferPhone == null) {
        break missingId;
      }

      // The root element must be a LinearLayout, or the cast throws ClassCastException.
      return new TransferBinding((LinearLayout) rootView, loginZone, loginZoneText, pickPhone,
          shareName, shareSn, submit, transferPhone);
    }
    // Only a break reaches here, so id is the first missing one. For example, a missing
    // transfer_phone field produces a message ending in :id/transfer_phone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
