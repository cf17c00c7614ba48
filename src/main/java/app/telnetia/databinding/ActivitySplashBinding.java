/*
 * Gives typed access to the views of the activity_splash layout: a logo image, two ring views, a
 * tagline and a title inside a FrameLayout root. inflate builds the layout and passes its root to
 * bind, which finds each child by id in the order logo, pulseRing1, pulseRing2, tagline, title.
 * bind stops with an exception naming the first id that is absent, so a returned binding always
 * holds all five views.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView logo;

  /**
   * Typed as plain View, so any view class carrying this id satisfies the lookup; the same holds
   * for pulseRing2.
   */
  @NonNull
  public final View pulseRing1;

  @NonNull
  public final View pulseRing2;

  @NonNull
  public final TextView tagline;

  @NonNull
  public final TextView title;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView logo,
      @NonNull View pulseRing1, @NonNull View pulseRing2, @NonNull TextView tagline,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.logo = logo;
    this.pulseRing1 = pulseRing1;
    this.pulseRing2 = pulseRing2;
    this.tagline = tagline;
    this.title = title;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the root get layout parameters suited to
    // parent without being added; the branch below adds it only on request, and then parent must
    // not be null.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup so that the code after this block knows which view was
    // missing.
    missingId: {
      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.pulseRing1;
      View pulseRing1 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing1 == null) {
        break missingId;
      }

      id = R.id.pulseRing2;
      View pulseRing2 = ViewBindings.findChildViewById(rootView, id);
      if (pulseRing2 == null) {
        break missingId;
      }

      id = R.id.tagline;
      TextView tagline = ViewBindings.findChildViewById(rootView, id);
      if (tagline == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is handed a root that is not a FrameLayout,
      // even when every child was found.
      return new ActivitySplashBinding((FrameLayout) rootView, logo, pulseRing1, pulseRing2, tagline,
          title);
    }
    // Reports only the first absent view; if both tagline and title are missing, the message names
    // tagline.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
