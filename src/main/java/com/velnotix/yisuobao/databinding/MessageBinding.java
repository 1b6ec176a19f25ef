/*
 * Gives typed access to the views of the message layout: a LinearLayout root holding a
 * SwipeRefreshLayout, a RecyclerView list and an empty-state RelativeLayout with an image. inflate
 * builds the tree and passes it to bind, which finds each of the four children by ID and builds
 * the binding, or throws naming the first it could not find. Nothing in this class sets which view
 * is visible; it only holds the references.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class MessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView emptyImage;

  @NonNull
  public final RelativeLayout emptyLayout;

  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  private MessageBinding(@NonNull LinearLayout rootView, @NonNull ImageView emptyImage,
      @NonNull RelativeLayout emptyLayout, @NonNull RecyclerView messageList,
      @NonNull SwipeRefreshLayout refreshLayout) {
    this.rootView = rootView;
    this.emptyImage = emptyImage;
    this.emptyLayout = emptyLayout;
    this.messageList = messageList;
    this.refreshLayout = refreshLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The tree is inflated against parent for layout params but not attached; the addView below
    // requires parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessageBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // findChildViewById searches the whole subtree under the root, so views nested inside another
    // bound view are still found; checks run from empty_image to refresh_layout, and the first
    // null exits with id holding that ID.
    missingId: {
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

      id = R.id.message_list;
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.refresh_layout;
      SwipeRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      // The root is cast only after all four lookups succeed, and it fails with ClassCastException
      // if the root is not a LinearLayout.
      return new MessageBinding((LinearLayout) rootView, emptyImage, emptyLayout, messageList,
          refreshLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
