/*
 * Holds typed references into R.layout.home_grant, whose root is a SwipeRefreshLayout holding a
 * RecyclerView and an empty-state RelativeLayout with an image and three TextViews. inflate builds
 * the tree and passes the root to bind. bind resolves six children in order and either builds the
 * object or throws NullPointerException naming the first child it cannot find.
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

public final class HomeGrantBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final TextView emptyContent;

  @NonNull
  public final TextView emptyGrantButton;

  @NonNull
  public final ImageView emptyImage;

  @NonNull
  public final RelativeLayout emptyLayout;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final RecyclerView grantList;

  /**
   * This is the same object as rootView, because bind fills both from the root.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  private HomeGrantBinding(@NonNull SwipeRefreshLayout rootView, @NonNull TextView emptyContent,
      @NonNull TextView emptyGrantButton, @NonNull ImageView emptyImage,
      @NonNull RelativeLayout emptyLayout, @NonNull TextView emptyTitle,
      @NonNull RecyclerView grantList, @NonNull SwipeRefreshLayout refresh) {
    this.rootView = rootView;
    this.emptyContent = emptyContent;
    this.emptyGrantButton = emptyGrantButton;
    this.emptyImage = emptyImage;
    this.emptyLayout = emptyLayout;
    this.emptyTitle = emptyTitle;
    this.grantList = grantList;
    this.refresh = refresh;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeGrantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeGrantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here, so it returns the layout root; parent, if given,
    // only supplies layout params, and attaching happens below through addView, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.home_grant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeGrantBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup writes its ID into id first, so breaking out leaves the failing ID available to
    // the error path after the block.
    missingId: {
      id = R.id.empty_content;
      TextView emptyContent = ViewBindings.findChildViewById(rootView, id);
      if (emptyContent == null) {
        break missingId;
      }

      id = R.id.empty_grant_button;
      TextView emptyGrantButton = ViewBindings.findChildViewById(rootView, id);
      if (emptyGrantButton == null) {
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

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.grant_list;
      RecyclerView grantList = ViewBindings.findChildViewById(rootView, id);
      if (grantList == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because findChildViewById searches only the root's
      // descendants; a root that is not a SwipeRefreshLayout throws ClassCastException here.
      SwipeRefreshLayout refresh = (SwipeRefreshLayout) rootView;

      // The root is passed twice, so getRoot and refresh return the same view.
      return new HomeGrantBinding((SwipeRefreshLayout) rootView, emptyContent, emptyGrantButton,
          emptyImage, emptyLayout, emptyTitle, grantList, refresh);
    }
    // getResourceName turns the failing ID into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
