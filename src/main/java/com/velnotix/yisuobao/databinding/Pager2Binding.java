/*
 * Ties the pager_2 layout to typed references. Both inflate overloads build the view tree and pass
 * its root to bind. Bind looks up the image child and the text child by id and stores them, with
 * the root, in final fields. Fresh inflation and binding an existing view both end in bind, so a
 * missing child fails the same way on either path.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class Pager2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView pagerLeft;

  @NonNull
  public final TextView pagerMobile;

  private Pager2Binding(@NonNull LinearLayout rootView, @NonNull ImageView pagerLeft,
      @NonNull TextView pagerMobile) {
    this.rootView = rootView;
    this.pagerLeft = pagerLeft;
    this.pagerMobile = pagerMobile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pager2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pager2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent while leaving attach false lets the parent supply layout params, and the call
    // still returns the new root rather than the parent. Bind needs that root, so attaching is
    // done by hand below. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.pager_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pager2Binding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      id = R.id.pager_left;
      ImageView pagerLeft = ViewBindings.findChildViewById(rootView, id);
      if (pagerLeft == null) {
        break missingId;
      }

      id = R.id.pager_mobile;
      TextView pagerMobile = ViewBindings.findChildViewById(rootView, id);
      if (pagerMobile == null) {
        break missingId;
      }

      // The cast expects the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new Pager2Binding((LinearLayout) rootView, pagerLeft, pagerMobile);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
