/*
 * Binds the telnetia_view_action_row layout to its LinearLayout root and two TextViews for a title
 * and a subtitle. Both inflate overloads inflate the layout, attach it on request and pass the
 * root to bind. bind looks up the subtitle before the title and either returns a binding holding
 * both or throws.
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
 * Title and subtitle text views of telnetia_view_action_row. bind throws before construction if
 * either is missing.
 */
public final class TelnetiaViewActionRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView telnetiaActionRowSubtitle;

  @NonNull
  public final TextView telnetiaActionRowTitle;

  private TelnetiaViewActionRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView telnetiaActionRowSubtitle, @NonNull TextView telnetiaActionRowTitle) {
    this.rootView = rootView;
    this.telnetiaActionRowSubtitle = telnetiaActionRowSubtitle;
    this.telnetiaActionRowTitle = telnetiaActionRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaViewActionRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaViewActionRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater receives parent only so it can create layout params for the root. Attaching is
    // done explicitly below and needs parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.telnetia_view_action_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaViewActionRowBinding bind(@NonNull View rootView) {
    int id;
    // The subtitle is looked up first, so when both views are absent the error names
    // R.id.telnetia_action_row_subtitle. When only the title is absent, id has moved on to
    // R.id.telnetia_action_row_title.
    missingId: {
      id = R.id.telnetia_action_row_subtitle;
      TextView telnetiaActionRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaActionRowSubtitle == null) {
        break missingId;
      }

      id = R.id.telnetia_action_row_title;
      TextView telnetiaActionRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaActionRowTitle == null) {
        break missingId;
      }

      // Reached only after both lookups succeed. A root that is not a LinearLayout makes this cast
      // throw ClassCastException.
      return new TelnetiaViewActionRowBinding((LinearLayout) rootView, telnetiaActionRowSubtitle,
          telnetiaActionRowTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
