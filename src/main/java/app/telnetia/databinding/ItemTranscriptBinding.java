/*
 * Binds the item_transcript layout: a LinearLayout root with TextViews for a name, a preview and a
 * time. The inflate overloads end in bind, which resolves the three children in order. A binding
 * is constructed only if all of them exist. Otherwise bind throws, naming the first absent id.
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

public final class ItemTranscriptBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tName;

  @NonNull
  public final TextView tPreview;

  @NonNull
  public final TextView tTime;

  private ItemTranscriptBinding(@NonNull LinearLayout rootView, @NonNull TextView tName,
      @NonNull TextView tPreview, @NonNull TextView tTime) {
    this.rootView = rootView;
    this.tName = tName;
    this.tPreview = tPreview;
    this.tTime = tTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTranscriptBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTranscriptBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false because true would return the parent to bind. The view is attached by
    // hand, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_transcript, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTranscriptBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.t_name;
      // Only descendants of rootView are searched, and an absent id yields null.
      TextView tName = ViewBindings.findChildViewById(rootView, id);
      if (tName == null) {
        break missingId;
      }

      id = R.id.t_preview;
      TextView tPreview = ViewBindings.findChildViewById(rootView, id);
      if (tPreview == null) {
        break missingId;
      }

      id = R.id.t_time;
      TextView tTime = ViewBindings.findChildViewById(rootView, id);
      if (tTime == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout, or this cast fails.
      return new ItemTranscriptBinding((LinearLayout) rootView, tName, tPreview, tTime);
    }
    // The break leaves id at the first failed lookup. If t_name is missing, neither t_preview nor
    // t_time is searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
