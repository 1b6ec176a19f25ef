/*
 * Holds typed references to the root LinearLayout of R.layout.feedback and to its two EditText
 * fields and its Button, so callers look each view up only once. The inflate overloads build the
 * view tree and pass its root to bind. bind looks the three children up in a fixed order and
 * either returns a new instance or throws, naming the first view it could not find.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;

public final class FeedbackBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText feedbackContact;

  @NonNull
  public final EditText feedbackContent;

  @NonNull
  public final Button feedbackSubmit;

  private FeedbackBinding(@NonNull LinearLayout rootView, @NonNull EditText feedbackContact,
      @NonNull EditText feedbackContent, @NonNull Button feedbackSubmit) {
    this.rootView = rootView;
    this.feedbackContact = feedbackContact;
    this.feedbackContent = feedbackContent;
    this.feedbackSubmit = feedbackSubmit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the view, so it returns the layout root
    // rather than the parent, while parent still supplies layout params.
    View root = inflater.inflate(R.layout.feedback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before checking it, so leaving the labelled block early leaves
    // id naming the first absent view.
    missingId: {
      id = R.id.feedback_contact;
      EditText feedbackContact = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContact == null) {
        break missingId;
      }

      id = R.id.feedback_content;
      EditText feedbackContent = ViewBindings.findChildViewById(rootView, id);
      if (feedbackContent == null) {
        break missingId;
      }

      id = R.id.feedback_submit;
      Button feedbackSubmit = ViewBindings.findChildViewById(rootView, id);
      if (feedbackSubmit == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast throws ClassCastException.
      return new FeedbackBinding((LinearLayout) rootView, feedbackContact, feedbackContent,
          feedbackSubmit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
