/*
 * Gives typed access to the views of the login_login layout, whose LinearLayout root holds
 * username, password and zone entries, a checkbox, login, register and forget controls, and two
 * text views named eula and privacy. Inflation goes through bind, which finds ten children by ID
 * in a fixed order and stops at the first one that is absent; the root itself fills an eleventh
 * field. Once built, the binding exposes each view through a final public field and the root
 * through getRoot.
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

public final class LoginLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView eula;

  /**
   * Typed as AppCompatCheckBox, so the view with this ID must be that class or a subclass; the
   * generic lookup in bind assigns to this type and would throw ClassCastException on a mismatch.
   */
  @NonNull
  public final AppCompatCheckBox loginCheckbox;

  @NonNull
  public final TextView loginForgetButton;

  /**
   * Same object as rootView, since the layout root carries this ID.
   */
  @NonNull
  public final LinearLayout loginLogin;

  @NonNull
  public final Button loginLoginButton;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final TextView loginRegisterButton;

  @NonNull
  public final EditText loginUsername;

  @NonNull
  public final EditText loginZone;

  @NonNull
  public final TextView loginZoneText;

  @NonNull
  public final TextView privacy;

  private LoginLoginBinding(@NonNull LinearLayout rootView, @NonNull TextView eula,
      @NonNull AppCompatCheckBox loginCheckbox, @NonNull TextView loginForgetButton,
      @NonNull LinearLayout loginLogin, @NonNull Button loginLoginButton,
      @NonNull EditText loginPassword, @NonNull TextView loginRegisterButton,
      @NonNull EditText loginUsername, @NonNull EditText loginZone, @NonNull TextView loginZoneText,
      @NonNull TextView privacy) {
    this.rootView = rootView;
    this.eula = eula;
    this.loginCheckbox = loginCheckbox;
    this.loginForgetButton = loginForgetButton;
    this.loginLogin = loginLogin;
    this.loginLoginButton = loginLoginButton;
    this.loginPassword = loginPassword;
    this.loginRegisterButton = loginRegisterButton;
    this.loginUsername = loginUsername;
    this.loginZone = loginZone;
    this.loginZoneText = loginZoneText;
    this.privacy = privacy;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent, so the root's layout attributes get no container to turn
    // them into layout params until it is added to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to produce layout params here; the tree joins parent only through the
    // addView below, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.login_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginLoginBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // Lookups run from eula to privacy in this order, and the first null breaks out with id
    // holding that ID; a layout missing both login_checkbox and privacy therefore reports only
    // login_checkbox.
    missingId: {
      id = R.id.eula;
      TextView eula = ViewBindings.findChildViewById(rootView, id);
      if (eula == null) {
        break missingId;
      }

      id = R.id.login_checkbox;
      AppCompatCheckBox loginCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (loginCheckbox == null) {
        break missingId;
      }

      id = R.id.login_forget_button;
      TextView loginForgetButton = ViewBindings.findChildViewById(rootView, id);
      if (loginForgetButton == null) {
        break missingId;
      }

      // The root is not searched by findChildViewById, which looks only at descendants, so it is
      // cast directly; any root type other than LinearLayout fails here with ClassCastException.
      LinearLayout loginLogin = (LinearLayout) rootView;

      id = R.id.login_login_button;
      Button loginLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginLoginButton == null) {
        break missingId;
      }

      id = R.id.login_password;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_register_button;
      TextView loginRegisterButton = ViewBindings.findChildViewById(rootView, id);
      if (loginRegisterButton == null) {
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

      id = R.id.privacy;
      TextView privacy = ViewBindings.findChildViewById(rootView, id);
      if (privacy == null) {
        break missingId;
      }

      return new LoginLoginBinding((LinearLayout) rootView, eula, loginCheckbox, loginForgetButton,
          loginLogin, loginLoginButton, loginPassword, loginRegisterButton, loginUsername,
          loginZone, loginZoneText, privacy);
    }
    // getResourceName converts the failed numeric ID into its package:type/entry form, so the
    // message names the view, for example one ending in id/privacy.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
