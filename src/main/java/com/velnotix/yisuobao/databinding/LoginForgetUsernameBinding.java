/*
 * Gives typed access to the views of the login_forget_username layout, a LinearLayout root holding
 * a username entry, a zone entry with its label text and a submit button. inflate builds the tree
 * and hands it to bind, which finds each child by ID and returns the binding or throws with the
 * name of the first missing one. All fields are final, so a binding always refers to the single
 * tree it was built from.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class LoginForgetUsernameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the root view itself, the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout loginForgetUsername;

  @NonNull
  public final Button loginForgetUsernameButton;

  @NonNull
  public final EditText loginUsername;

  @NonNull
  public final EditText loginZone;

  @NonNull
  public final TextView loginZoneText;

  private LoginForgetUsernameBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout loginForgetUsername, @NonNull Button loginForgetUsernameButton,
      @NonNull EditText loginUsername, @NonNull EditText loginZone,
      @NonNull TextView loginZoneText) {
    this.rootView = rootView;
    this.loginForgetUsername = loginForgetUsername;
    this.loginForgetUsernameButton = loginForgetUsernameButton;
    this.loginUsername = loginUsername;
    this.loginZone = loginZone;
    this.loginZoneText = loginZoneText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginForgetUsernameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginForgetUsernameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching still gives the root layout params from that
    // container; the addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.login_forget_username, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginForgetUsernameBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // Here the root is cast before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException before a missing child can be reported; after that, the first null lookup
    // exits with id set to that child's ID.
    missingId: {
      LinearLayout loginForgetUsername = (LinearLayout) rootView;

      id = R.id.login_forget_username_button;
      Button loginForgetUsernameButton = ViewBindings.findChildViewById(rootView, id);
      if (loginForgetUsernameButton == null) {
        break missingId;
      }

      id = R.id.login_username;
      EditText loginUsername = ViewBindings.findChildViewById(rootView, id);
      if (loginUsername == null) {
        break missingId;
      }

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

      return new LoginForgetUsernameBinding((LinearLayout) rootView, loginForgetUsername,
          loginForgetUsernameButton, loginUsername, loginZone, loginZoneText);
    }
    // getResourceName turns the numeric ID into its package:type/entry name, so the message ends
    // in something like id/login_zone rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
