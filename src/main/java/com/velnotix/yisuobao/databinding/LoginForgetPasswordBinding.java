/*
 * Gives typed access to the views of the login_forget_password layout, whose root is a
 * LinearLayout holding a code entry with its hint, a password entry, a resend button and a submit
 * button. Both inflate overloads end in bind, which finds each child by ID and either builds the
 * binding or throws, naming the first view it could not find. Callers put getRoot on screen and
 * then use the final public fields, which stay tied to that one view tree.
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

public final class LoginForgetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText loginCode;

  @NonNull
  public final TextView loginCodeHint;

  /**
   * Holds the same object as rootView, because the layout root carries this ID and bind assigns
   * the root here instead of searching for it.
   */
  @NonNull
  public final LinearLayout loginForgetPassword;

  @NonNull
  public final Button loginForgetPasswordButton;

  @NonNull
  public final EditText loginPassword;

  @NonNull
  public final Button loginResend;

  private LoginForgetPasswordBinding(@NonNull LinearLayout rootView, @NonNull EditText loginCode,
      @NonNull TextView loginCodeHint, @NonNull LinearLayout loginForgetPassword,
      @NonNull Button loginForgetPasswordButton, @NonNull EditText loginPassword,
      @NonNull Button loginResend) {
    this.rootView = rootView;
    this.loginCode = loginCode;
    this.loginCodeHint = loginCodeHint;
    this.loginForgetPassword = loginForgetPassword;
    this.loginForgetPasswordButton = loginForgetPasswordButton;
    this.loginPassword = loginPassword;
    this.loginResend = loginResend;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginForgetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginForgetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for that container, and false keeps it
    // from attaching; attaching happens below only on request, so parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.login_forget_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginForgetPasswordBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // A failed lookup breaks out of this block, which skips the return and reaches the throw with
    // id still set to the ID that failed; checks run in source order, so if login_code and
    // login_resend were both absent only login_code would be reported.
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

      // findChildViewById searches only below the root, so the root is cast rather than looked up;
      // a root of any other type throws ClassCastException here.
      LinearLayout loginForgetPassword = (LinearLayout) rootView;

      id = R.id.login_forget_password_button;
      Button loginForgetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (loginForgetPasswordButton == null) {
        break missingId;
      }

      id = R.id.login_password;
      EditText loginPassword = ViewBindings.findChildViewById(rootView, id);
      if (loginPassword == null) {
        break missingId;
      }

      id = R.id.login_resend;
      Button loginResend = ViewBindings.findChildViewById(rootView, id);
      if (loginResend == null) {
        break missingId;
      }

      return new LoginForgetPasswordBinding((LinearLayout) rootView, loginCode, loginCodeHint,
          loginForgetPassword, loginForgetPasswordButton, loginPassword, loginResend);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
