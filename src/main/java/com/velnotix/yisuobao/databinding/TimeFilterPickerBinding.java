/*
 * Wraps the time_filter_picker layout, giving typed access to its root LinearLayout, two
 * TimePicker views, a submit Button and seven CheckBox views named week0 to week6. Either inflate
 * overload ends in bind, which checks the children in a fixed order and builds the object only
 * when every one is present. The first absent child stops the search and is reported by resource
 * name, so later children are not checked in that case.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;
import com.velnotix.yisuobao.TimePicker;

public final class TimeFilterPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TimePicker shareEnd;

  @NonNull
  public final TimePicker shareStart;

  @NonNull
  public final Button submit;

  @NonNull
  public final CheckBox week0;

  @NonNull
  public final CheckBox week1;

  @NonNull
  public final CheckBox week2;

  @NonNull
  public final CheckBox week3;

  @NonNull
  public final CheckBox week4;

  @NonNull
  public final CheckBox week5;

  @NonNull
  public final CheckBox week6;

  /**
   * Private; bind is the only caller, and only after all ten lookups succeed.
   */
  private TimeFilterPickerBinding(@NonNull LinearLayout rootView, @NonNull TimePicker shareEnd,
      @NonNull TimePicker shareStart, @NonNull Button submit, @NonNull CheckBox week0,
      @NonNull CheckBox week1, @NonNull CheckBox week2, @NonNull CheckBox week3,
      @NonNull CheckBox week4, @NonNull CheckBox week5, @NonNull CheckBox week6) {
    this.rootView = rootView;
    this.shareEnd = shareEnd;
    this.shareStart = shareStart;
    this.submit = submit;
    this.week0 = week0;
    this.week1 = week1;
    this.week2 = week2;
    this.week3 = week3;
    this.week4 = week4;
    this.week5 = week5;
    this.week6 = week6;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TimeFilterPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TimeFilterPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false keeps the returned view as the layout root. With true the parent
    // would come back instead, and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.time_filter_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TimeFilterPickerBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.share_end;
      // Lookups run in the order listed, so when several views are absent, only the first in this
      // order appears in the exception.
      TimePicker shareEnd = ViewBindings.findChildViewById(rootView, id);
      if (shareEnd == null) {
        break missingId;
      }

      id = R.id.share_start;
      TimePicker shareStart = ViewBindings.findChildViewById(rootView, id);
      if (shareStart == null) {
        break missingId;
      }

      id = R.id.submit;
      Button submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.week0;
      // Each week checkbox has its own id and lookup, and none is optional, so a layout with fewer
      // than seven of them throws.
      CheckBox week0 = ViewBindings.findChildViewById(rootView, id);
      if (week0 == null) {
        break missingId;
      }

      id = R.id.week1;
      CheckBox week1 = ViewBindings.findChildViewById(rootView, id);
      if (week1 == null) {
        break missingId;
      }

      id = R.id.week2;
      CheckBox week2 = ViewBindings.findChildViewById(rootView, id);
      if (week2 == null) {
        break missingId;
      }

      id = R.id.week3;
      CheckBox week3 = ViewBindings.findChildViewById(rootView, id);
      if (week3 == null) {
        break missingId;
      }

      id = R.id.week4;
      CheckBox week4 = ViewBindings.findChildViewById(rootView, id);
      if (week4 == null) {
        break missingId;
      }

      id = R.id.week5;
      CheckBox week5 = ViewBindings.findChildViewById(rootView, id);
      if (week5 == null) {
        break missingId;
      }

      id = R.id.week6;
      CheckBox week6 = ViewBindings.findChildViewById(rootView, id);
      if (week6 == null) {
        break missingId;
      }

      // The cast demands a LinearLayout root; any other root type throws ClassCastException before
      // a binding is returned.
      return new TimeFilterPickerBinding((LinearLayout) rootView, shareEnd, shareStart, submit,
          week0, week1, week2, week3, week4, week5, week6);
    }
    // id still holds the failed lookup's value, for example share_end when that picker is missing.
    // getResourceName turns it into a package:type/name string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
