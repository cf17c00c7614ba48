/*
 * Wraps an inflated row_speaker_stat layout and exposes its LinearLayout root, one plain View and
 * three TextViews as final fields. Both inflate overloads end in bind. bind looks up each required
 * child by id and throws if any is absent, so a constructed instance always holds four non-null
 * children. The constructor is private, so bind is the only way to get an instance.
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

public final class RowSpeakerStatBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View spkBar;

  @NonNull
  public final TextView spkLabel;

  @NonNull
  public final TextView spkPct;

  @NonNull
  public final TextView spkTurns;

  private RowSpeakerStatBinding(@NonNull LinearLayout rootView, @NonNull View spkBar,
      @NonNull TextView spkLabel, @NonNull TextView spkPct, @NonNull TextView spkTurns) {
    this.rootView = rootView;
    this.spkBar = spkBar;
    this.spkLabel = spkLabel;
    this.spkPct = spkPct;
    this.spkTurns = spkTurns;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSpeakerStatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSpeakerStatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater build layout params for the root
    // from parent, while attaching is done here only when asked. attachToParent true therefore
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.row_speaker_stat, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSpeakerStatBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last id tried, so a break leaves it naming the first missing child. For
    // example, with spkBar found and spkLabel absent, id is R.id.spkLabel and the exception cites
    // that name.
    missingId: {
      id = R.id.spkBar;
      View spkBar = ViewBindings.findChildViewById(rootView, id);
      if (spkBar == null) {
        break missingId;
      }

      id = R.id.spkLabel;
      TextView spkLabel = ViewBindings.findChildViewById(rootView, id);
      if (spkLabel == null) {
        break missingId;
      }

      id = R.id.spkPct;
      TextView spkPct = ViewBindings.findChildViewById(rootView, id);
      if (spkPct == null) {
        break missingId;
      }

      id = R.id.spkTurns;
      TextView spkTurns = ViewBindings.findChildViewById(rootView, id);
      if (spkTurns == null) {
        break missingId;
      }

      // The cast is unchecked, so a root that is not a LinearLayout throws ClassCastException
      // here.
      return new RowSpeakerStatBinding((LinearLayout) rootView, spkBar, spkLabel, spkPct, spkTurns);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
