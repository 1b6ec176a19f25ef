/*
 * Binds the pager layout, whose FrameLayout root holds a ViewPager and a PagerIndexView. Inflation
 * funnels into bind, which resolves both children by id in a fixed order. It then stores them in
 * final fields that callers read directly. Callers get either a complete binding or a
 * NullPointerException naming the absent id.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.yisuobao.PagerIndexView;
import com.velnotix.yisuobao.R;

public final class PagerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final PagerIndexView pagerIndex;

  private PagerBinding(@NonNull FrameLayout rootView, @NonNull ViewPager pager,
      @NonNull PagerIndexView pagerIndex) {
    this.rootView = rootView;
    this.pager = pager;
    this.pagerIndex = pagerIndex;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PagerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates with the parent but unattached so the inflated root, not the parent, reaches bind.
    // When attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PagerBinding bind(@NonNull View rootView) {
    // Resolves each required child in order; the id of the first missing one is reported.
    int id;
    missingId: {
      // The pager is looked up first, so when neither child exists the reported id is pager, not
      // pager_index.
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.pager_index;
      // The id must name a PagerIndexView or one of its subclasses; a view of another class under
      // this id throws ClassCastException at this assignment.
      PagerIndexView pagerIndex = ViewBindings.findChildViewById(rootView, id);
      if (pagerIndex == null) {
        break missingId;
      }

      // The root has to be a FrameLayout for this cast to succeed.
      return new PagerBinding((FrameLayout) rootView, pager, pagerIndex);
    }
    // The name comes back in package:type/entry form, e.g. "com.velnotix.yisuobao:id/pager_index"
    // when only the index view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
