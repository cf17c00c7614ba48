/*
 * Binds the activity_consent layout to typed fields: inflate builds the view tree, and bind
 * resolves six views below the root, stopping at the first absent id and throwing with that id's
 * resource name. The root must be a ConstraintLayout and is reachable only through getRoot.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityConsentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button agreeBtn;

  /**
   * Only the container is bound; views inside it get no fields, so code must reach them through
   * this layout.
   */
  @NonNull
  public final LinearLayout checks;

  @NonNull
  public final TextView legal;

  /**
   * Typed as TextView, so the layout may use a plain text view or any subclass, such as Button,
   * under this id.
   */
  @NonNull
  public final TextView notNowBtn;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityConsentBinding(@NonNull ConstraintLayout rootView, @NonNull Button agreeBtn,
      @NonNull LinearLayout checks, @NonNull TextView legal, @NonNull TextView notNowBtn,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.agreeBtn = agreeBtn;
    this.checks = checks;
    this.legal = legal;
    this.notNowBtn = notNowBtn;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConsentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConsentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the layout root even when a parent is given; the parent still
    // supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.activity_consent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConsentBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error below.
    int id;
    // Lookups follow alphabetical field order, so with several views missing the error names
    // agreeBtn before the others.
    missingId: {
      id = R.id.agreeBtn;
      Button agreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (agreeBtn == null) {
        break missingId;
      }

      id = R.id.checks;
      LinearLayout checks = ViewBindings.findChildViewById(rootView, id);
      if (checks == null) {
        break missingId;
      }

      id = R.id.legal;
      TextView legal = ViewBindings.findChildViewById(rootView, id);
      if (legal == null) {
        break missingId;
      }

      id = R.id.notNowBtn;
      TextView notNowBtn = ViewBindings.findChildViewById(rootView, id);
      if (notNowBtn == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // A root of any type other than ConstraintLayout throws ClassCastException here, only after
      // all six lookups succeed.
      return new ActivityConsentBinding((ConstraintLayout) rootView, agreeBtn, checks, legal,
          notNowBtn, subtitle, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
