/*
 * Wraps an inflated telnetia_view_card layout. Both inflate overloads inflate the layout against
 * an optional parent, attach it only on request, and return whatever bind builds from the root.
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

/**
 * Holds only the LinearLayout root of telnetia_view_card. No child views are looked up.
 */
public final class TelnetiaViewCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private TelnetiaViewCardBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaViewCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaViewCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.telnetia_view_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaViewCardBinding bind(@NonNull View rootView) {
    // A null root would otherwise pass the cast and be stored, so it is rejected here with the
    // message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The unchecked cast requires the layout root to be a LinearLayout, and any other type throws
    // ClassCastException.
    return new TelnetiaViewCardBinding((LinearLayout) rootView);
  }
}
