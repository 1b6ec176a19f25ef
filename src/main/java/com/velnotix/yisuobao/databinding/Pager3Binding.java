/*
 * Wraps the pager_3 layout, which exposes no child by id, so the binding holds only its
 * LinearLayout root. Inflating passes through bind just as the other bindings do, keeping one
 * entry point for both fresh and already inflated views.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.velnotix.yisuobao.R;

public final class Pager3Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private Pager3Binding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Pager3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Pager3Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.pager_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Pager3Binding bind(@NonNull View rootView) {
    // With no children to resolve, this is the only check: a null view fails with a
    // NullPointerException whose message is just "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new Pager3Binding((LinearLayout) rootView);
  }
}
