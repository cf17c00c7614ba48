/*
 * Binds the activity_ai_summary layout, whose top view is a ConstraintLayout, to one object
 * holding a typed field per view with an id. Control runs from either inflate method into bind, or
 * straight into bind when the tree was built elsewhere; bind checks the views one at a time in a
 * fixed order and stops with an exception at the first absent one. The returned object keeps no
 * other state, and its fields and getRoot stay tied to the tree it was bound to.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityAiSummaryBinding implements ViewBinding {
  /**
   * The view handed to bind, cast to ConstraintLayout; the public root field refers to it as well.
   */
  private final ConstraintLayout rootView;

  public final ImageButton btnBack;

  public final TextView btnCopySummary;

  public final TextView btnExportPdf;

  public final TextView btnFollowUp;

  public final TextView btnRegenerate;

  public final TextView btnShareSummary;

  public final TextView btnViewCoach;

  public final LinearLayout cardKeyPoints;

  public final LinearLayout cardNextSteps;

  public final LinearLayout cardSentiment;

  public final LinearLayout cardsDetailed;

  public final ConstraintLayout root;

  public final TextView subtitle;

  public final LinearLayout toolbar;

  /**
   * Only bind calls this, and only once every lookup has returned a view, so no field of a built
   * instance is null.
   */
  private ActivityAiSummaryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnCopySummary,
      @NonNull TextView btnExportPdf, @NonNull TextView btnFollowUp,
      @NonNull TextView btnRegenerate, @NonNull TextView btnShareSummary,
      @NonNull TextView btnViewCoach, @NonNull LinearLayout cardKeyPoints,
      @NonNull LinearLayout cardNextSteps, @NonNull LinearLayout cardSentiment,
      @NonNull LinearLayout cardsDetailed, @NonNull ConstraintLayout root, @NonNull TextView subtitle,
      @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCopySummary = btnCopySummary;
    this.btnExportPdf = btnExportPdf;
    this.btnFollowUp = btnFollowUp;
    this.btnRegenerate = btnRegenerate;
    this.btnShareSummary = btnShareSummary;
    this.btnViewCoach = btnViewCoach;
    this.cardKeyPoints = cardKeyPoints;
    this.cardNextSteps = cardNextSteps;
    this.cardSentiment = cardSentiment;
    this.cardsDetailed = cardsDetailed;
    this.root = root;
    this.subtitle = subtitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the top view gets no layout params from a
    // container at this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiSummaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false; attaching is done by hand below, which lets this
    // method return the inflated top view itself rather than parent.
    View root = inflater.inflate(R.layout.activity_ai_summary, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiSummaryBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; the labeled block exits by break, leaving id on the
    // view that failed. If btnFollowUp is absent, three lookups succeed, the fourth returns null,
    // and the message names btnFollowUp.
    int id;
    missingId: {
      id = R.id.btnBack;
      // Each lookup searches the views beneath rootView and returns null when no view carries the
      // id.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopySummary;
      TextView btnCopySummary = ViewBindings.findChildViewById(rootView, id);
      if (btnCopySummary == null) {
        break missingId;
      }

      id = R.id.btnExportPdf;
      TextView btnExportPdf = ViewBindings.findChildViewById(rootView, id);
      if (btnExportPdf == null) {
        break missingId;
      }

      id = R.id.btnFollowUp;
      TextView btnFollowUp = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowUp == null) {
        break missingId;
      }

      id = R.id.btnRegenerate;
      TextView btnRegenerate = ViewBindings.findChildViewById(rootView, id);
      if (btnRegenerate == null) {
        break missingId;
      }

      id = R.id.btnShareSummary;
      TextView btnShareSummary = ViewBindings.findChildViewById(rootView, id);
      if (btnShareSummary == null) {
        break missingId;
      }

      id = R.id.btnViewCoach;
      TextView btnViewCoach = ViewBindings.findChildViewById(rootView, id);
      if (btnViewCoach == null) {
        break missingId;
      }

      id = R.id.cardKeyPoints;
      LinearLayout cardKeyPoints = ViewBindings.findChildViewById(rootView, id);
      if (cardKeyPoints == null) {
        break missingId;
      }

      id = R.id.cardNextSteps;
      LinearLayout cardNextSteps = ViewBindings.findChildViewById(rootView, id);
      if (cardNextSteps == null) {
        break missingId;
      }

      id = R.id.cardSentiment;
      LinearLayout cardSentiment = ViewBindings.findChildViewById(rootView, id);
      if (cardSentiment == null) {
        break missingId;
      }

      id = R.id.cardsDetailed;
      LinearLayout cardsDetailed = ViewBindings.findChildViewById(rootView, id);
      if (cardsDetailed == null) {
        break missingId;
      }

      // Not a lookup: the top view itself is cast, and it becomes both root and rootView in the
      // new instance.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Only reached when none of the thirteen lookups broke out of the block.
      return new ActivityAiSummaryBinding((ConstraintLayout) rootView, btnBack, btnCopySummary,
          btnExportPdf, btnFollowUp, btnRegenerate, btnShareSummary, btnViewCoach, cardKeyPoints,
          cardNextSteps, cardSentiment, cardsDetailed, root, subtitle, toolbar);
    }
    // The message names the entry, e.g. "app.telnetia:id/btnExportPdf". A view that exists with a
    // different type is a ClassCastException, not this exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
