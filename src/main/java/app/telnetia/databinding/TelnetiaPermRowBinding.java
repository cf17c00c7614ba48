/*
 * Binds a telnetia_perm_row layout to its LinearLayout root and two TextViews for a label and a
 * status. Both inflate overloads inflate without attaching, optionally add the root to parent, and
 * then call bind. bind resolves the children in order and stops at the first missing one.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

/**
 * Label and status text views of telnetia_perm_row. bind throws if either is absent, so both fields
 * are non-null.
 */
public final class TelnetiaPermRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView permLabel;

  @NonNull
  public final TextView permStatus;

  private TelnetiaPermRowBinding(@NonNull LinearLayout rootView, @NonNull TextView permLabel,
      @NonNull TextView permStatus) {
    this.rootView = rootView;
    this.permLabel = permLabel;
    this.permStatus = permStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaPermRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaPermRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching gives the root layout params derived from
    // parent. The root is attached separately, and only when attachToParent is true.
    View root = inflater.inflate(R.layout.telnetia_perm_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaPermRowBinding bind(@NonNull View rootView) {
    int id;
    // Label comes before status, so if both are missing the exception names R.id.perm_label. If
    // only the status is missing, id is R.id.perm_status when the block breaks.
    missingId: {
      id = R.id.perm_label;
      TextView permLabel = ViewBindings.findChildViewById(rootView, id);
      if (permLabel == null) {
        break missingId;
      }

      id = R.id.perm_status;
      TextView permStatus = ViewBindings.findChildViewById(rootView, id);
      if (permStatus == null) {
        break missingId;
      }

      // Reached only once both views are found. The root must be a LinearLayout or this cast
      // throws ClassCastException.
      return new TelnetiaPermRowBinding((LinearLayout) rootView, permLabel, permStatus);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
