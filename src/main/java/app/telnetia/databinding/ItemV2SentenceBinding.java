/*
 * Binds the item_v2_sentence layout, whose root is itself a single TextView. The binding has no
 * child fields, so bind only checks for null and casts.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.telnetia.R;

public final class ItemV2SentenceBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemV2SentenceBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemV2SentenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemV2SentenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the TextView, not the parent, as the returned view. Attaching needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.item_v2_sentence, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemV2SentenceBinding bind(@NonNull View rootView) {
    // This is an explicit runtime check, because the @NonNull annotation does not stop a null
    // argument.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast requires the layout root to be a TextView. No lookups occur, so no missing-id error
    // is possible here.
    return new ItemV2SentenceBinding((TextView) rootView);
  }
}
