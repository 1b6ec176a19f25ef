/*
 * Gives typed access to the views of the login_register_password layout, a LinearLayout root
 * holding a code entry with its hint, a password entry, a resend button and a submit button. Both
 * inflate overloads end in bind, which finds each child by ID and builds the binding, or throws
 * naming the first child it could not find. The loginRegisterPassword field and getRoot return the
 * same root view.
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

public final class LoginRegisterPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText loginCode;

  @NonNull
  public final TextView loginCodeHint;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final LinearLayout loginRegisterPassword;

  @NonNull
  public final Button loginRegisterPasswordButton;

  @NonNull
  public final Button loginResend;

  private LoginRegisterPasswordBinding(@NonNull LinearLayout rootView, @NonNull EditText loginCode,
      @NonNull TextView loginCodeHint, @NonNull EditText loginPassword,
      @NonNull LinearLayout loginRegisterPassword, @NonNull Button loginRegisterPasswordButton,
      @NonNull Button loginResend) {
    this.rootView = rootView;
    this.loginCode = loginCode;
    this.loginCodeHint = loginCodeHint;
    this.loginPassword = loginPassword;
    this.loginRegisterPassword = loginRegisterPassword;
    this.loginRegisterPasswordButton = loginRegisterPasswordButton;
    this.loginResend = loginResend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginRegisterPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginRegisterPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params here; attaching is left to the addView below,
    // which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.login_register_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginRegisterPasswordBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // The first null lookup breaks out with id set to the ID that failed, skipping the return;
    // because login_code is checked first, a layout missing both it and login_resend reports only
    // login_code.
    missingId: {
      id = R.id.login_code;
      EditText loginCode = ViewBindings.findChildViewById(rootView, id);
      if (loginCode == null) {
        break missingId;
      }

      id = R.id.login_code_hint;
      TextView loginCodeHint = ViewBindings.findChildViewById(rootView, id);
      if (loginCodeHint == null) {
        break missingId;
      }

      id = R.id.login_password;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      // findChildViewById searches below the root, never the root itself, so the root is cast
      // instead; a root that is not a LinearLayout throws ClassCastException.
      LinearLayout loginRegisterPassword = (LinearLayout) rootView;

      id = R.id.login_register_password_button;
      Button loginRegisterPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (loginRegisterPasswordButton == null) {
        break missingId;
      }

      id = R.id.login_resend;
      Button loginResend = ViewBindings.findChildViewById(rootView, id);
      if (loginResend == null) {
        break missingId;
      }

      return new LoginRegisterPasswordBinding((LinearLayout) rootView, loginCode, loginCodeHint,
          loginPassword, loginRegisterPassword, loginRegisterPasswordButton, loginResend);
    }
    // getResourceName gives the package:type/entry name of the failed ID, so the message reads,
    // for example, as ending in id/login_password.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
