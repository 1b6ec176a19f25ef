/*
 * Gives typed access to the views of the login_region layout: a LinearLayout root holding an inner
 * LinearLayout anchor and a RecyclerView list. inflate passes the new tree to bind, which looks up
 * both children and returns the binding, or throws naming whichever one it found missing first.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class LoginRegionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout regionAnchor;

  @NonNull
  public final RecyclerView regionList;

  private LoginRegionBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout regionAnchor,
      @NonNull RecyclerView regionList) {
    this.rootView = rootView;
    this.regionAnchor = regionAnchor;
    this.regionList = regionList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginRegionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginRegionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is built without attaching so that bind runs on it first; the addView that follows
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.login_region, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginRegionBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // region_anchor is checked before region_list, so when both are absent only region_anchor is
    // named in the exception.
    missingId: {
      id = R.id.region_anchor;
      LinearLayout regionAnchor = ViewBindings.findChildViewById(rootView, id);
      if (regionAnchor == null) {
        break missingId;
      }

      id = R.id.region_list;
      RecyclerView regionList = ViewBindings.findChildViewById(rootView, id);
      if (regionList == null) {
        break missingId;
      }

      // Unlike the other login bindings, no field here refers to the root, so it is reached only
      // through getRoot; the cast fails with ClassCastException if the root is not a LinearLayout.
      return new LoginRegionBinding((LinearLayout) rootView, regionAnchor, regionList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
