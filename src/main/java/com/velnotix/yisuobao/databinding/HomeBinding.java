/*
 * Holds typed references to the root LinearLayout of R.layout.home, its ViewPager and five
 * LinearLayout containers named as tabs. inflate creates the tree and delegates to bind, which
 * resolves the six children one after another. bind either constructs the object or throws
 * NullPointerException for the first child it cannot find. The constructor is private, so these
 * static methods are the only way to get an instance.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.yisuobao.R;

public final class HomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewPager pager;

  @NonNull
  public final LinearLayout tab;

  @NonNull
  public final LinearLayout tabGrant;

  @NonNull
  public final LinearLayout tabKey;

  @NonNull
  public final LinearLayout tabMain;

  @NonNull
  public final LinearLayout tabUser;

  private HomeBinding(@NonNull LinearLayout rootView, @NonNull ViewPager pager,
      @NonNull LinearLayout tab, @NonNull LinearLayout tabGrant, @NonNull LinearLayout tabKey,
      @NonNull LinearLayout tabMain, @NonNull LinearLayout tabUser) {
    this.rootView = rootView;
    this.pager = pager;
    this.tab = tab;
    this.tabGrant = tabGrant;
    this.tabKey = tabKey;
    this.tabMain = tabMain;
    this.tabUser = tabUser;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.home, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since addView is called on it
      // directly; the root is still what gets bound.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so a break out of this block carries the ID of
    // whichever view came back null, and later views are not searched.
    missingId: {
      id = R.id.pager;
      ViewPager pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.tab;
      LinearLayout tab = ViewBindings.findChildViewById(rootView, id);
      if (tab == null) {
        break missingId;
      }

      id = R.id.tab_grant;
      LinearLayout tabGrant = ViewBindings.findChildViewById(rootView, id);
      if (tabGrant == null) {
        break missingId;
      }

      id = R.id.tab_key;
      LinearLayout tabKey = ViewBindings.findChildViewById(rootView, id);
      if (tabKey == null) {
        break missingId;
      }

      id = R.id.tab_main;
      LinearLayout tabMain = ViewBindings.findChildViewById(rootView, id);
      if (tabMain == null) {
        break missingId;
      }

      id = R.id.tab_user;
      LinearLayout tabUser = ViewBindings.findChildViewById(rootView, id);
      if (tabUser == null) {
        break missingId;
      }

      // Reached only when all six lookups found a view, and the root must also be a LinearLayout,
      // otherwise the cast throws ClassCastException.
      return new HomeBinding((LinearLayout) rootView, pager, tab, tabGrant, tabKey, tabMain,
          tabUser);
    }
    // This is the full resource name, e.g. "com.velnotix.yisuobao:id/tab_key", so the message shows
    // which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
