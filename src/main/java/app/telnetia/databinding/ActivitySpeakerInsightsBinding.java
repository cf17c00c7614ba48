/*
 * Holds typed references to the views of the activity_speaker_insights layout, so callers need no
 * findViewById calls. The inflate overloads build the layout and hand its root to bind. Callers
 * that already have the hierarchy can call bind directly. bind looks up each required child by id
 * in a fixed order and throws on the first one it cannot find, so every field is non-null once an
 * instance exists. The root LinearLayout is exposed twice, through getRoot and as speakerRoot.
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

public final class ActivitySpeakerInsightsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnBack;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout placeholder;

  @NonNull
  public final LinearLayout speakerRoot;

  @NonNull
  public final LinearLayout speakersList;

  /**
   * Private, so bind is the only way to get an instance; each field is assigned once here and
   * never changes.
   */
  private ActivitySpeakerInsightsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnBack,
      @NonNull TextView errorText, @NonNull LinearLayout placeholder,
      @NonNull LinearLayout speakerRoot, @NonNull LinearLayout speakersList) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.errorText = errorText;
    this.placeholder = placeholder;
    this.speakerRoot = speakerRoot;
    this.speakersList = speakersList;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpeakerInsightsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpeakerInsightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so parent only supplies layout parameters for the
    // root; attaching is done by hand below, and asking for it requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_speaker_insights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpeakerInsightsBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so breaking out of this labelled block leaves id
    // naming the view that was not found.
    missingId: {
      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.placeholder;
      LinearLayout placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      // findChildViewById searches only below rootView, so speakerRoot is taken by casting the
      // root itself and is the same object getRoot returns.
      LinearLayout speakerRoot = (LinearLayout) rootView;

      id = R.id.speakersList;
      LinearLayout speakersList = ViewBindings.findChildViewById(rootView, id);
      if (speakersList == null) {
        break missingId;
      }

      return new ActivitySpeakerInsightsBinding((LinearLayout) rootView, btnBack, errorText,
          placeholder, speakerRoot, speakersList);
    }
    // getResourceName turns the number into a package:type/entry name, so a layout without
    // errorText fails with a message ending in app.telnetia:id/errorText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
