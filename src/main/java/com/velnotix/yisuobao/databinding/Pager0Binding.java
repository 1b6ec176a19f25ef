/*
 * Gives typed access to the pager_0 layout, a LinearLayout root with one ImageView, pager_mobile.
 * inflate creates the tree and bind looks up the image, returning the binding or throwing with the
 * resource name when the image is absent.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class Pager0Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView pagerMobile;

  private Pager0Binding(@NonNull LinearLayout rootView, @NonNull ImageView pagerMobile) {
    this.rootView = rootView;
    this.pagerMobile = pagerMobile;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pager0Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pager0Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating with parent but false gives the root layout params without attaching it; the
    // addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.pager_0, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pager0Binding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so a missing view can be reported by name.
    int id;
    // Only one lookup happens, so any exception thrown here always names pager_mobile.
    missingId: {
      id = R.id.pager_mobile;
      ImageView pagerMobile = ViewBindings.findChildViewById(rootView, id);
      if (pagerMobile == null) {
        break missingId;
      }

      // The root is cast after the lookup succeeds and throws ClassCastException if it is not a
      // LinearLayout.
      return new Pager0Binding((LinearLayout) rootView, pagerMobile);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
