/*
 * Wraps the shortcut layout, exposing its root CoordinatorLayout and a single ButtonView. The
 * inflate overloads inflate the layout and pass it to bind, which builds the object only if the
 * button is found and otherwise throws.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.ButtonView;
import com.velnotix.yisuobao.R;

public final class ShortcutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ButtonView homeMainButton;

  private ShortcutBinding(@NonNull CoordinatorLayout rootView, @NonNull ButtonView homeMainButton) {
    this.rootView = rootView;
    this.homeMainButton = homeMainButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShortcutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShortcutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false returns the layout root itself, which is what bind and the cast
    // need. Attaching is done afterwards by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.shortcut, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShortcutBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.home_main_button;
      ButtonView homeMainButton = ViewBindings.findChildViewById(rootView, id);
      if (homeMainButton == null) {
        break missingId;
      }

      // Requires the layout root to be a CoordinatorLayout; otherwise a ClassCastException is
      // thrown.
      return new ShortcutBinding((CoordinatorLayout) rootView, homeMainButton);
    }
    // With only one lookup, id here is always R.id.home_main_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
