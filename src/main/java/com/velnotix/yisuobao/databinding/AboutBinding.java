/*
 * Turns the about layout into typed view fields. inflate builds the layout's own tree without
 * attaching it, adds it to parent when asked, and hands the root to bind. bind looks up each
 * required child and either returns a binding holding all four views or throws naming the first
 * missing id. Callers use getRoot as the page content and the fields to reach the toolbar and the
 * three entries.
 */
package com.velnotix.yisuobao.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.R;
import com.velnotix.yisuobao.common.SimpleToolbar;

/**
 * Binds R.layout.about: a LinearLayout root with the toolbar and the website, eula and privacy
 * entries, all required.
 */
public final class AboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView eula;

  @NonNull
  public final TextView privacy;

  @NonNull
  public final SimpleToolbar toolbar;

  @NonNull
  public final TextView website;

  /**
   * Private, so the only way to get a binding is through bind, which checks every view first; the
   * final fields are therefore never null afterwards.
   */
  private AboutBinding(@NonNull LinearLayout rootView, @NonNull TextView eula,
      @NonNull TextView privacy, @NonNull SimpleToolbar toolbar, @NonNull TextView website) {
    this.rootView = rootView;
    this.eula = eula;
    this.privacy = privacy;
    this.toolbar = toolbar;
    this.website = website;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params and bind
    // receives the layout's own root rather than the parent; addView below does the attaching.
    View root = inflater.inflate(R.layout.about, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutBinding bind(@NonNull View rootView) {
    // Tracks the id of each lookup so the first missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.eula;
      TextView eula = ViewBindings.findChildViewById(rootView, id);
      if (eula == null) {
        break missingId;
      }

      id = R.id.privacy;
      TextView privacy = ViewBindings.findChildViewById(rootView, id);
      if (privacy == null) {
        break missingId;
      }

      id = R.id.toolbar;
      SimpleToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.website;
      TextView website = ViewBindings.findChildViewById(rootView, id);
      if (website == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new AboutBinding((LinearLayout) rootView, eula, privacy, toolbar, website);
    }
    // id still holds the lookup that failed; for example, if eula is found but privacy is not, the
    // message names privacy, since the block breaks before id moves on to toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
