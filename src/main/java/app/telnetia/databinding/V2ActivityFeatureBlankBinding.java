/*
 * Wraps a layout whose only bound view is its FrameLayout root, exposed both through getRoot and
 * through v2Root. Inflating goes through bind, which does no child lookups. The only failures are
 * a null root or a root that is not a FrameLayout.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.telnetia.R;

public final class V2ActivityFeatureBlankBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout v2Root;

  private V2ActivityFeatureBlankBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout v2Root) {
    this.rootView = rootView;
    this.v2Root = v2Root;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityFeatureBlankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityFeatureBlankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.v2_activity_feature_blank, parent, false);
    // When attachToParent is true, parent must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityFeatureBlankBinding bind(@NonNull View rootView) {
    // Casting null succeeds in Java, so without this check bind would return a binding whose
    // fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    FrameLayout v2Root = (FrameLayout) rootView;

    return new V2ActivityFeatureBlankBinding((FrameLayout) rootView, v2Root);
  }
}
