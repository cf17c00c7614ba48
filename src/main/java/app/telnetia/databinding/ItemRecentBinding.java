/*
 * Binds the item_recent layout: a LinearLayout root with TextViews for a name, a preview and a
 * time. bind, reached from either inflate overload or called directly, finds the three children in
 * order and builds the instance only if none is missing. A miss throws with that id's resource
 * name.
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

public final class ItemRecentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rName;

  @NonNull
  public final TextView rPreview;

  @NonNull
  public final TextView rTime;

  private ItemRecentBinding(@NonNull LinearLayout rootView, @NonNull TextView rName,
      @NonNull TextView rPreview, @NonNull TextView rTime) {
    this.rootView = rootView;
    this.rName = rName;
    this.rPreview = rPreview;
    this.rTime = rTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the returned view as the layout root instead of the parent. The attach below
    // throws if parent is null while attachToParent is true.
    View root = inflater.inflate(R.layout.item_recent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.r_name;
      // The search covers views below rootView, not rootView itself, and returns null on a miss.
      TextView rName = ViewBindings.findChildViewById(rootView, id);
      if (rName == null) {
        break missingId;
      }

      id = R.id.r_preview;
      TextView rPreview = ViewBindings.findChildViewById(rootView, id);
      if (rPreview == null) {
        break missingId;
      }

      id = R.id.r_time;
      TextView rTime = ViewBindings.findChildViewById(rootView, id);
      if (rTime == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root.
      return new ItemRecentBinding((LinearLayout) rootView, rName, rPreview, rTime);
    }
    // Through the break, id names the first lookup that failed. If r_preview is missing, r_time is
    // never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
