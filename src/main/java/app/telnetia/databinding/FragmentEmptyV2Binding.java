/*
 * Maps the fragment_empty_v2 layout onto two TextViews, emptySub and emptyTitle, under a
 * LinearLayout root. inflate builds the layout and calls bind. bind checks emptySub first and then
 * emptyTitle, and throws with the name of the first one missing. A binding is therefore returned
 * only with both views present.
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

public final class FragmentEmptyV2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptySub;

  @NonNull
  public final TextView emptyTitle;

  private FragmentEmptyV2Binding(@NonNull LinearLayout rootView, @NonNull TextView emptySub,
      @NonNull TextView emptyTitle) {
    this.rootView = rootView;
    this.emptySub = emptySub;
    this.emptyTitle = emptyTitle;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmptyV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmptyV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached by hand below rather than by the inflater, and only when asked; that
    // path needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_empty_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmptyV2Binding bind(@NonNull View rootView) {
    int id;
    // Storing each id before its lookup lets the code after the block report exactly which view
    // was absent.
    missingId: {
      id = R.id.emptySub;
      TextView emptySub = ViewBindings.findChildViewById(rootView, id);
      if (emptySub == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      // Reached only if emptySub was found; a layout missing both views is reported as missing
      // emptySub.
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast runs after both children were located.
      return new FragmentEmptyV2Binding((LinearLayout) rootView, emptySub, emptyTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
