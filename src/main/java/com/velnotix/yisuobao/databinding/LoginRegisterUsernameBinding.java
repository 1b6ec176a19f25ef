/*
 * Gives typed access to the views of the login_register_username layout, a LinearLayout root
 * holding a username entry, a zone entry with its label text and a submit button. Both inflate
 * overloads pass the new tree to bind, which finds each child by ID and returns the binding or
 * throws with the name of the first missing one. loginRegisterUsername is the root itself, so it
 * is the same object getRoot returns.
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

public final class LoginRegisterUsernameBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout loginRegisterUsername;

  @NonNull
  public final Button loginRegisterUsernameButton;

  @NonNull
  public final EditText loginUsername;

  @NonNull
  public final EditText loginZone;

  @NonNull
  public final TextView loginZoneText;

  private LoginRegisterUsernameBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout loginRegisterUsername, @NonNull Button loginRegisterUsernameButton,
      @NonNull EditText loginUsername, @NonNull EditText loginZone,
      @NonNull TextView loginZoneText) {
    this.rootView = rootView;
    this.loginRegisterUsername = loginRegisterUsername;
    this.loginRegisterUsernameButton = loginRegisterUsernameButton;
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
  public static LoginRegisterUsernameBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginRegisterUsernameBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params suited to that
    // container; the addView below needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.login_register_username, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginRegisterUsernameBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // The root is cast before any lookup, so a root of the wrong type fails with
    // ClassCastException before a missing child could be reported; it is cast here because
    // findChildViewById searches only below the root.
    missingId: {
      LinearLayout loginRegisterUsername = (LinearLayout) rootView;

      // Lookups run button, username, zone, zone text, and the first null breaks out with id
      // holding its ID; if both login_username and login_zone_text are absent, only login_username
      // is named.
      id = R.id.login_register_username_button;
      Button loginRegisterUsernameButton = ViewBindings.findChildViewById(rootView, id);
      if (loginRegisterUsernameButton == null) {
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

      return new LoginRegisterUsernameBinding((LinearLayout) rootView, loginRegisterUsername,
          loginRegisterUsernameButton, loginUsername, loginZone, loginZoneText);
    }
    // getResourceName resolves the failed numeric ID to its package:type/entry name so the message
    // names the view, for example one ending in id/login_zone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
