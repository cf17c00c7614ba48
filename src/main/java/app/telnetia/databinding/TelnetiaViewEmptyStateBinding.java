/*
 * Binds the telnetia_view_empty_state layout to its LinearLayout root and two TextViews for the
 * title and body of an empty-state view. Both inflate overloads inflate the layout, attach it only
 * when asked, and pass the root to bind. bind resolves both children by id and throws with the
 * missing view's resource name if either lookup fails.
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
 * Title and body text views of telnetia_view_empty_state. Both are required, so the fields are
 * never null.
 */
public final class TelnetiaViewEmptyStateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView telnetiaEmptyBody;

  @NonNull
  public final TextView telnetiaEmptyTitle;

  private TelnetiaViewEmptyStateBinding(@NonNull LinearLayout rootView,
      @NonNull TextView telnetiaEmptyBody, @NonNull TextView telnetiaEmptyTitle) {
    this.rootView = rootView;
    this.telnetiaEmptyBody = telnetiaEmptyBody;
    this.telnetiaEmptyTitle = telnetiaEmptyTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaViewEmptyStateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaViewEmptyStateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params while attaching stays explicit. attachToParent true needs a
    // non-null parent for the addView below.
    View root = inflater.inflate(R.layout.telnetia_view_empty_state, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaViewEmptyStateBinding bind(@NonNull View rootView) {
    int id;
    // Body is checked before title, so when both are missing the error names telnetia_empty_body.
    missingId: {
      id = R.id.telnetia_empty_body;
      TextView telnetiaEmptyBody = ViewBindings.findChildViewById(rootView, id);
      // A break here leaves id as R.id.telnetia_empty_body, and the title is never looked up.
      if (telnetiaEmptyBody == null) {
        break missingId;
      }

      id = R.id.telnetia_empty_title;
      TextView telnetiaEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaEmptyTitle == null) {
        break missingId;
      }

      // Constructed only after both views are found. The root must be a LinearLayout or the cast
      // throws ClassCastException.
      return new TelnetiaViewEmptyStateBinding((LinearLayout) rootView, telnetiaEmptyBody,
          telnetiaEmptyTitle);
    }
    // The id left by the failed lookup is turned into its resource name, for example the name of
    // telnetia_empty_title when only the title is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
