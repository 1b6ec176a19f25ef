/*
 * Holds typed references into R.layout.home_user, whose ScrollView root contains an ImageView and
 * seven FrameLayout entries. inflate builds that tree and delegates to bind, which resolves the
 * eight children in a fixed order. The binding is created only if every child is found; otherwise
 * bind throws NullPointerException naming the first missing ID.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class HomeUserBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout userAbout;

  @NonNull
  public final FrameLayout userFeedback;

  @NonNull
  public final FrameLayout userHelp;

  @NonNull
  public final FrameLayout userPermission;

  @NonNull
  public final FrameLayout userSetting;

  @NonNull
  public final FrameLayout userUpdate;

  @NonNull
  public final FrameLayout userUser;

  private HomeUserBinding(@NonNull ScrollView rootView, @NonNull ImageView imageView,
      @NonNull FrameLayout userAbout, @NonNull FrameLayout userFeedback,
      @NonNull FrameLayout userHelp, @NonNull FrameLayout userPermission,
      @NonNull FrameLayout userSetting, @NonNull FrameLayout userUpdate,
      @NonNull FrameLayout userUser) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.userAbout = userAbout;
    this.userFeedback = userFeedback;
    this.userHelp = userHelp;
    this.userPermission = userPermission;
    this.userSetting = userSetting;
    this.userUpdate = userUpdate;
    this.userUser = userUser;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeUserBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates the layout detached and with no container, so the caller must add getRoot to a
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than the parent, and leaves
    // attaching to the step below.
    View root = inflater.inflate(R.layout.home_user, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeUserBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being looked up, so a break carries it out to the failing branch; for
    // example, if user_help is absent, user_permission and the later IDs are never searched.
    missingId: {
      id = R.id.imageView;
      // The lookup searches the root's descendants and not the root, so each of these IDs must sit
      // below the ScrollView.
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.user_about;
      FrameLayout userAbout = ViewBindings.findChildViewById(rootView, id);
      if (userAbout == null) {
        break missingId;
      }

      id = R.id.user_feedback;
      FrameLayout userFeedback = ViewBindings.findChildViewById(rootView, id);
      if (userFeedback == null) {
        break missingId;
      }

      id = R.id.user_help;
      FrameLayout userHelp = ViewBindings.findChildViewById(rootView, id);
      if (userHelp == null) {
        break missingId;
      }

      id = R.id.user_permission;
      FrameLayout userPermission = ViewBindings.findChildViewById(rootView, id);
      if (userPermission == null) {
        break missingId;
      }

      id = R.id.user_setting;
      FrameLayout userSetting = ViewBindings.findChildViewById(rootView, id);
      if (userSetting == null) {
        break missingId;
      }

      id = R.id.user_update;
      FrameLayout userUpdate = ViewBindings.findChildViewById(rootView, id);
      if (userUpdate == null) {
        break missingId;
      }

      id = R.id.user_user;
      FrameLayout userUser = ViewBindings.findChildViewById(rootView, id);
      if (userUser == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; any other root type throws ClassCastException even
      // after all eight lookups have succeeded.
      return new HomeUserBinding((ScrollView) rootView, imageView, userAbout, userFeedback, userHelp,
          userPermission, userSetting, userUpdate, userUser);
    }
    // The message carries the full resource name of the first missing view, e.g.
    // "com.velnotix.yisuobao:id/user_help".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
