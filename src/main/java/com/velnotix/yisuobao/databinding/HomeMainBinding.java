/*
 * Holds typed references into R.layout.home_main: the root LinearLayout, a CardView with an
 * ImageView, a ButtonView and seven TextViews. Callers either go through inflate, which builds the
 * tree and hands the root to bind, or call bind on an existing root. bind walks the ten IDs in a
 * fixed order. It then either constructs the binding through the private constructor or throws
 * NullPointerException naming the first ID it could not resolve. Every reference is final, so an
 * instance always points at the views found when it was bound.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velnotix.yisuobao.ButtonView;
import com.velnotix.yisuobao.R;

public final class HomeMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView adCard;

  @NonNull
  public final ImageView adImg;

  @NonNull
  public final ButtonView homeMainButton;

  @NonNull
  public final TextView homeMainCacheTime;

  @NonNull
  public final TextView homeMainLastUse;

  @NonNull
  public final TextView homeMainLeft;

  @NonNull
  public final TextView homeMainLockName;

  @NonNull
  public final TextView homeMainPower;

  @NonNull
  public final TextView homeMainRight;

  @NonNull
  public final TextView homeMainUnlockTime;

  private HomeMainBinding(@NonNull LinearLayout rootView, @NonNull CardView adCard,
      @NonNull ImageView adImg, @NonNull ButtonView homeMainButton,
      @NonNull TextView homeMainCacheTime, @NonNull TextView homeMainLastUse,
      @NonNull TextView homeMainLeft, @NonNull TextView homeMainLockName,
      @NonNull TextView homeMainPower, @NonNull TextView homeMainRight,
      @NonNull TextView homeMainUnlockTime) {
    this.rootView = rootView;
    this.adCard = adCard;
    this.adImg = adImg;
    this.homeMainButton = homeMainButton;
    this.homeMainCacheTime = homeMainCacheTime;
    this.homeMainLastUse = homeMainLastUse;
    this.homeMainLeft = homeMainLeft;
    this.homeMainLockName = homeMainLockName;
    this.homeMainPower = homeMainPower;
    this.homeMainRight = homeMainRight;
    this.homeMainUnlockTime = homeMainUnlockTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach so that it returns the layout root, which is what bind
    // needs; with true it would return the parent instead.
    View root = inflater.inflate(R.layout.home_main, parent, false);
    if (attachToParent) {
      // This branch dereferences parent, so calling with attachToParent true and a null parent
      // throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeMainBinding bind(@NonNull View rootView) {
    int id;
    // Writing id before each lookup lets any break carry the failing ID out of the block to the
    // code that builds the message.
    missingId: {
      id = R.id.ad_card;
      CardView adCard = ViewBindings.findChildViewById(rootView, id);
      if (adCard == null) {
        break missingId;
      }

      id = R.id.ad_img;
      ImageView adImg = ViewBindings.findChildViewById(rootView, id);
      if (adImg == null) {
        break missingId;
      }

      id = R.id.home_main_button;
      // findChildViewById is generic, so the result is cast to ButtonView at this assignment; a
      // view of another class under this ID throws ClassCastException instead of breaking out.
      ButtonView homeMainButton = ViewBindings.findChildViewById(rootView, id);
      if (homeMainButton == null) {
        break missingId;
      }

      id = R.id.home_main_cache_time;
      TextView homeMainCacheTime = ViewBindings.findChildViewById(rootView, id);
      if (homeMainCacheTime == null) {
        break missingId;
      }

      id = R.id.home_main_last_use;
      TextView homeMainLastUse = ViewBindings.findChildViewById(rootView, id);
      if (homeMainLastUse == null) {
        break missingId;
      }

      id = R.id.home_main_left;
      TextView homeMainLeft = ViewBindings.findChildViewById(rootView, id);
      if (homeMainLeft == null) {
        break missingId;
      }

      id = R.id.home_main_lock_name;
      TextView homeMainLockName = ViewBindings.findChildViewById(rootView, id);
      if (homeMainLockName == null) {
        break missingId;
      }

      id = R.id.home_main_power;
      TextView homeMainPower = ViewBindings.findChildViewById(rootView, id);
      if (homeMainPower == null) {
        break missingId;
      }

      id = R.id.home_main_right;
      TextView homeMainRight = ViewBindings.findChildViewById(rootView, id);
      if (homeMainRight == null) {
        break missingId;
      }

      id = R.id.home_main_unlock_time;
      TextView homeMainUnlockTime = ViewBindings.findChildViewById(rootView, id);
      if (homeMainUnlockTime == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned views, and the root must also be a LinearLayout
      // for the cast to succeed.
      return new HomeMainBinding((LinearLayout) rootView, adCard, adImg, homeMainButton,
          homeMainCacheTime, homeMainLastUse, homeMainLeft, homeMainLockName, homeMainPower,
          homeMainRight, homeMainUnlockTime);
    }
    // Gives the full resource name, e.g. "com.velnotix.yisuobao:id/home_main_power", for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
