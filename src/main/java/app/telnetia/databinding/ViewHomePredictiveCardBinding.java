/*
 * Holds the five views of the home predictive card, found by id under a ConstraintLayout root.
 * inflate creates the tree from R.layout.view_home_predictive_card and passes it to bind. bind
 * checks the ids in order and stops with a NullPointerException naming the first one missing. The
 * constructed object only exposes these views and the root and has no behaviour of its own.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ViewHomePredictiveCardBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView predictiveCta;

  @NonNull
  public final TextView predictiveLadder;

  /**
   * Typed as a plain View, so the layout may use any view class for this id; no narrower cast is
   * made.
   */
  @NonNull
  public final View predictivePulseBar;

  @NonNull
  public final TextView predictiveSubtitle;

  @NonNull
  public final TextView predictiveTitle;

  /**
   * Private; reached only from bind, once all five lookups have returned non-null views.
   */
  private ViewHomePredictiveCardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView predictiveCta, @NonNull TextView predictiveLadder,
      @NonNull View predictivePulseBar, @NonNull TextView predictiveSubtitle,
      @NonNull TextView predictiveTitle) {
    this.rootView = rootView;
    this.predictiveCta = predictiveCta;
    this.predictiveLadder = predictiveLadder;
    this.predictivePulseBar = predictivePulseBar;
    this.predictiveSubtitle = predictiveSubtitle;
    this.predictiveTitle = predictiveTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewHomePredictiveCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewHomePredictiveCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a null parent, as in the one-argument inflate, the root gets no layout parameters from
    // a container. Callers that want them must pass the parent.
    View root = inflater.inflate(R.layout.view_home_predictive_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewHomePredictiveCardBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // For example, if predictive_pulse_bar is missing, the first two lookups succeed, the third
    // breaks out, and the message names predictive_pulse_bar.
    missingId: {
      id = R.id.predictive_cta;
      TextView predictiveCta = ViewBindings.findChildViewById(rootView, id);
      if (predictiveCta == null) {
        break missingId;
      }

      id = R.id.predictive_ladder;
      TextView predictiveLadder = ViewBindings.findChildViewById(rootView, id);
      if (predictiveLadder == null) {
        break missingId;
      }

      id = R.id.predictive_pulse_bar;
      View predictivePulseBar = ViewBindings.findChildViewById(rootView, id);
      if (predictivePulseBar == null) {
        break missingId;
      }

      id = R.id.predictive_subtitle;
      TextView predictiveSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (predictiveSubtitle == null) {
        break missingId;
      }

      id = R.id.predictive_title;
      TextView predictiveTitle = ViewBindings.findChildViewById(rootView, id);
      if (predictiveTitle == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout only after all lookups pass; any other root class
      // throws ClassCastException.
      return new ViewHomePredictiveCardBinding((ConstraintLayout) rootView, predictiveCta,
          predictiveLadder, predictivePulseBar, predictiveSubtitle, predictiveTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
