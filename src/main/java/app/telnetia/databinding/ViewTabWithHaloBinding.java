/*
 * Binds the halo tab layout, which exposes no child views, only its FrameLayout root; inflate
 * builds R.layout.view_tab_with_halo and bind wraps the root.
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

public final class ViewTabWithHaloBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ViewTabWithHaloBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTabWithHaloBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTabWithHaloBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_tab_with_halo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTabWithHaloBinding bind(@NonNull View rootView) {
    // The layout has no ids to look up, so this explicit check is the only guard. It fails fast on
    // a null root despite the annotation.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the layout root is not a FrameLayout.
    return new ViewTabWithHaloBinding((FrameLayout) rootView);
  }
}
