/*
 * Wraps the url_submit layout, exposing its root LinearLayout, a back Button, a ProgressBar and a
 * status TextView. Both inflate overloads route through bind, which finds the three children in
 * turn and either constructs the binding or throws, naming the first one not found.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class UrlSubmitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button back;

  @NonNull
  public final ProgressBar urlSubmitProgress;

  @NonNull
  public final TextView urlSubmitStatus;

  private UrlSubmitBinding(@NonNull LinearLayout rootView, @NonNull Button back,
      @NonNull ProgressBar urlSubmitProgress, @NonNull TextView urlSubmitStatus) {
    this.rootView = rootView;
    this.back = back;
    this.urlSubmitProgress = urlSubmitProgress;
    this.urlSubmitStatus = urlSubmitStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UrlSubmitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UrlSubmitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root itself, which bind casts. The parent, if
    // given, only supplies layout params until addView attaches the root.
    View root = inflater.inflate(R.layout.url_submit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UrlSubmitBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.back;
      Button back = ViewBindings.findChildViewById(rootView, id);
      // A null result means the id is absent below rootView; the break skips the remaining
      // lookups.
      if (back == null) {
        break missingId;
      }

      id = R.id.url_submit_progress;
      ProgressBar urlSubmitProgress = ViewBindings.findChildViewById(rootView, id);
      if (urlSubmitProgress == null) {
        break missingId;
      }

      id = R.id.url_submit_status;
      TextView urlSubmitStatus = ViewBindings.findChildViewById(rootView, id);
      if (urlSubmitStatus == null) {
        break missingId;
      }

      // Requires the inflated root to be a LinearLayout; any other type throws ClassCastException.
      return new UrlSubmitBinding((LinearLayout) rootView, back, urlSubmitProgress, urlSubmitStatus);
    }
    // id here is the lookup that broke out, such as url_submit_status when only that view is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
