/*
 * Binds the share_number layout: a password field, a remember checkbox, three buttons inside their
 * own LinearLayout, and three text views, all under a LinearLayout root. Both inflate overloads
 * pass the root to bind. Bind resolves nine children by id in one fixed order and throws on the
 * first one absent. A returned binding thus has all nine fields set.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class ShareNumberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested layout inside the root, distinct from rootView; it is resolved by id like any other
   * child.
   */
  @NonNull
  public final LinearLayout buttonLayout;

  @NonNull
  public final Button copyButton;

  @NonNull
  public final EditText editPassword;

  @NonNull
  public final AppCompatCheckBox shRemember;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final Button shareGenerate;

  @NonNull
  public final TextView shareName;

  @NonNull
  public final TextView shareNumberHint;

  @NonNull
  public final TextView shareNumberString;

  private ShareNumberBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout buttonLayout,
      @NonNull Button copyButton, @NonNull EditText editPassword,
      @NonNull AppCompatCheckBox shRemember, @NonNull Button shareButton,
      @NonNull Button shareGenerate, @NonNull TextView shareName, @NonNull TextView shareNumberHint,
      @NonNull TextView shareNumberString) {
    this.rootView = rootView;
    this.buttonLayout = buttonLayout;
    this.copyButton = copyButton;
    this.editPassword = editPassword;
    this.shRemember = shRemember;
    this.shareButton = shareButton;
    this.shareGenerate = shareGenerate;
    this.shareName = shareName;
    this.shareNumberHint = shareNumberHint;
    this.shareNumberString = shareNumberString;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but not attaching makes inflate return the new root, which bind
    // needs. The manual attach below then requires a non-null parent.
    View root = inflater.inflate(R.layout.share_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareNumberBinding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      // The container is looked up before the buttons it holds, so if it is missing the error
      // names button_layout even when the buttons are absent too.
      id = R.id.button_layout;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.copy_button;
      Button copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.edit_password;
      EditText editPassword = ViewBindings.findChildViewById(rootView, id);
      if (editPassword == null) {
        break missingId;
      }

      id = R.id.sh_remember;
      // The checkbox id must hold an AppCompatCheckBox or a subclass; a plain CheckBox of another
      // class would throw ClassCastException at this assignment.
      AppCompatCheckBox shRemember = ViewBindings.findChildViewById(rootView, id);
      if (shRemember == null) {
        break missingId;
      }

      id = R.id.share_button;
      Button shareButton = ViewBindings.findChildViewById(rootView, id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.share_generate;
      Button shareGenerate = ViewBindings.findChildViewById(rootView, id);
      if (shareGenerate == null) {
        break missingId;
      }

      id = R.id.share_name;
      TextView shareName = ViewBindings.findChildViewById(rootView, id);
      if (shareName == null) {
        break missingId;
      }

      id = R.id.share_number_hint;
      TextView shareNumberHint = ViewBindings.findChildViewById(rootView, id);
      if (shareNumberHint == null) {
        break missingId;
      }

      id = R.id.share_number_string;
      TextView shareNumberString = ViewBindings.findChildViewById(rootView, id);
      if (shareNumberString == null) {
        break missingId;
      }

      // Needs a LinearLayout root for the cast; the nine children are passed in lookup order.
      return new ShareNumberBinding((LinearLayout) rootView, buttonLayout, copyButton, editPassword,
          shRemember, shareButton, shareGenerate, shareName, shareNumberHint, shareNumberString);
    }
    // Any earlier failure wins; for example, a missing edit_password is reported before a missing
    // share_name even if both are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
