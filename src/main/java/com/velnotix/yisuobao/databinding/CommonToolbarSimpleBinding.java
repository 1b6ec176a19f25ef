package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

/**
 * Binds R.layout.common_toolbar_simple, a merge layout: it is always inflated into a parent, and
 * that parent is the root. The back, menu and title views are required.
 */
public final class CommonToolbarSimpleBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView back;

  @NonNull
  public final ImageView menu;

  @NonNull
  public final TextView title;

  private CommonToolbarSimpleBinding(@NonNull View rootView, @NonNull ImageView back,
      @NonNull ImageView menu, @NonNull TextView title) {
    this.rootView = rootView;
    this.back = back;
    this.menu = menu;
    this.title = title;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonToolbarSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // A merge layout can only be inflated with attachToRoot true; its children join the parent.
    inflater.inflate(R.layout.common_toolbar_simple, parent);
    return bind(parent);
  }

  @NonNull
  public static CommonToolbarSimpleBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.back;
      ImageView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.menu;
      ImageView menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new CommonToolbarSimpleBinding(rootView, back, menu, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
