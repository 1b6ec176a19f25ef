/*
 * Holds typed references into R.layout.home_lock: a SwipeRefreshLayout root, a RecyclerView
 * (keyList) and an empty-state RelativeLayout with an image and three TextViews. It follows the
 * same steps as HomeGrantBinding. inflate creates the tree without letting the inflater attach it,
 * and bind resolves six children in a fixed order. The first child that is not found aborts the
 * binding with NullPointerException.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class HomeLockBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView emptyContent;

  @NonNull
  public final ImageView emptyImage;

  @NonNull
  public final RelativeLayout emptyLayout;

  @NonNull
  public final TextView emptyLockButton;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final RecyclerView keyList;

  /**
   * Refers to the same view as rootView.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  private HomeLockBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView emptyContent,
      @NonNull ImageView emptyImage, @NonNull RelativeLayout emptyLayout,
      @NonNull TextView emptyLockButton, @NonNull TextView emptyTitle,
      @NonNull RecyclerView keyList, @NonNull SwipeRefreshLayout refresh) {
    this.rootView = rootView;
    this.emptyContent = emptyContent;
    this.emptyImage = emptyImage;
    this.emptyLayout = emptyLayout;
    this.emptyLockButton = emptyLockButton;
    this.emptyTitle = emptyTitle;
    this.keyList = keyList;
    this.refresh = refresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout root itself, and parent, when
    // non-null, is used only for layout params.
    View root = inflater.inflate(R.layout.home_lock, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeLockBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order and stop at the first null, so if two views are absent only the
    // earlier one is reported, e.g. empty_content before key_list.
    missingId: {
      id = R.id.empty_content;
      TextView emptyContent = ViewBindings.findChildViewById(rootView, id);
      if (emptyContent == null) {
        break missingId;
      }

      id = R.id.empty_image;
      ImageView emptyImage = ViewBindings.findChildViewById(rootView, id);
      if (emptyImage == null) {
        break missingId;
      }

      id = R.id.empty_layout;
      RelativeLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.empty_lock_button;
      TextView emptyLockButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyLockButton == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.key_list;
      RecyclerView keyList = ViewBindings.findChildViewById(rootView, id);
      if (keyList == null) {
        break missingId;
      }

      // findChildViewById searches beneath the root and never the root itself, so the refresh view
      // is taken by casting the root; a different root type throws ClassCastException.
      SwipeRefreshLayout refresh = (SwipeRefreshLayout) rootView;

      // rootView is passed for both the root and refresh, so both fields hold one object.
      return new HomeLockBinding((SwipeRefreshLayout) rootView, emptyContent, emptyImage,
          emptyLayout, emptyLockButton, emptyTitle, keyList, refresh);
    }
    // The resource name of the missing ID, e.g. "com.velnotix.yisuobao:id/key_list", goes into the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
