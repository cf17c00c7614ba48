/*
 * Binds a telnetia_kv_row layout to its LinearLayout root and two TextViews for a key and a value.
 * Every creation path goes through bind, which finds the key first, then the value, and throws
 * naming the first one it cannot find.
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
 * Key and value text views of telnetia_kv_row. Both are required, so construction only happens once
 * both are found.
 */
public final class TelnetiaKvRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView kvKey;

  @NonNull
  public final TextView kvValue;

  private TelnetiaKvRowBinding(@NonNull LinearLayout rootView, @NonNull TextView kvKey,
      @NonNull TextView kvValue) {
    this.rootView = rootView;
    this.kvKey = kvKey;
    this.kvValue = kvValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaKvRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaKvRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can derive layout params. Attaching is left to the
    // addView below, which runs only when attachToParent is true and parent is non-null.
    View root = inflater.inflate(R.layout.telnetia_kv_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaKvRowBinding bind(@NonNull View rootView) {
    int id;
    // The id variable records which lookup is running. If kv_key is found but kv_value is not, the
    // break carries R.id.kv_value to the throw below.
    missingId: {
      id = R.id.kv_key;
      TextView kvKey = ViewBindings.findChildViewById(rootView, id);
      if (kvKey == null) {
        break missingId;
      }

      id = R.id.kv_value;
      TextView kvValue = ViewBindings.findChildViewById(rootView, id);
      if (kvValue == null) {
        break missingId;
      }

      // Built only after both lookups succeed. A root that is not a LinearLayout fails this cast
      // with ClassCastException.
      return new TelnetiaKvRowBinding((LinearLayout) rootView, kvKey, kvValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
