/*
 * Wraps the user layout, holding its root LinearLayout and six children: a plain View, three
 * FrameLayouts and two TextViews. Inflating goes through bind, which requires each of the six ids
 * in turn and builds the binding only when all are found. The fields are final and set once, so
 * the same view instances stay referenced for the binding's life.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class UserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as a plain View, so any view class placed under this id satisfies the lookup.
   */
  @NonNull
  public final View userChangeMobileNumberDivider;

  @NonNull
  public final FrameLayout userChangeMobileNumberLayout;

  @NonNull
  public final FrameLayout userChangePasswordLayout;

  @NonNull
  public final TextView userLogout;

  @NonNull
  public final TextView userUsername;

  @NonNull
  public final FrameLayout userUsernameLayout;

  private UserBinding(@NonNull LinearLayout rootView,
      @NonNull View userChangeMobileNumberDivider,
      @NonNull FrameLayout userChangeMobileNumberLayout,
      @NonNull FrameLayout userChangePasswordLayout, @NonNull TextView userLogout,
      @NonNull TextView userUsername, @NonNull FrameLayout userUsernameLayout) {
    this.rootView = rootView;
    this.userChangeMobileNumberDivider = userChangeMobileNumberDivider;
    this.userChangeMobileNumberLayout = userChangeMobileNumberLayout;
    this.userChangePasswordLayout = userChangePasswordLayout;
    this.userLogout = userLogout;
    this.userUsername = userUsername;
    this.userUsernameLayout = userUsernameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UserBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and leaves the root detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UserBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is false so that inflate returns the layout root instead of the parent. Attaching
    // happens next through addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UserBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.user_change_mobile_number_divider;
      View userChangeMobileNumberDivider = ViewBindings.findChildViewById(rootView, id);
      if (userChangeMobileNumberDivider == null) {
        break missingId;
      }

      id = R.id.user_change_mobile_number_layout;
      // A FrameLayout is expected here. findChildViewById does not check the type, so a view of
      // another class would fail at this assignment with ClassCastException.
      FrameLayout userChangeMobileNumberLayout = ViewBindings.findChildViewById(rootView, id);
      if (userChangeMobileNumberLayout == null) {
        break missingId;
      }

      id = R.id.user_change_password_layout;
      FrameLayout userChangePasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (userChangePasswordLayout == null) {
        break missingId;
      }

      id = R.id.user_logout;
      TextView userLogout = ViewBindings.findChildViewById(rootView, id);
      if (userLogout == null) {
        break missingId;
      }

      id = R.id.user_username;
      TextView userUsername = ViewBindings.findChildViewById(rootView, id);
      if (userUsername == null) {
        break missingId;
      }

      id = R.id.user_username_layout;
      FrameLayout userUsernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (userUsernameLayout == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new UserBinding((LinearLayout) rootView, userChangeMobileNumberDivider,
          userChangeMobileNumberLayout, userChangePasswordLayout, userLogout, userUsername,
          userUsernameLayout);
    }
    // id is whichever lookup failed first; if user_logout is missing while the earlier views
    // exist, the message names :id/user_logout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
