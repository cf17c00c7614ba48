/*
 * Wraps an inflated skeleton_card_home layout and exposes only its LinearLayout root. No child
 * views are looked up, so bind succeeds for any non-null LinearLayout, and both inflate overloads
 * end in bind.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.telnetia.R;

public final class SkeletonCardHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private SkeletonCardHomeBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SkeletonCardHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SkeletonCardHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.skeleton_card_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SkeletonCardHomeBinding bind(@NonNull View rootView) {
    // No lookup touches rootView before the cast, and a null would pass the cast and be stored, so
    // null is rejected here with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new SkeletonCardHomeBinding((LinearLayout) rootView);
  }
}
