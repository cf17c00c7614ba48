/*
 * Binds the activity_deal_insights layout to nine typed child views under a ConstraintLayout root.
 * inflate builds the tree and passes its root to bind, which resolves each view below that root by
 * id and builds the binding only when all nine are found. A missing view makes bind throw a
 * NullPointerException with that view's resource name, so callers either get a complete binding or
 * none.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;
import app.telnetia.ui.components.ProbabilityGaugeView;

public final class ActivityDealInsightsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as TextView, so any TextView or subclass under this id satisfies the lookup.
   */
  @NonNull
  public final TextView btnAiReport;

  /**
   * Typed as ImageButton; a layout that places a plain ImageView under this id makes the lookup
   * fail with ClassCastException.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final FrameLayout gaugeCard;

  /**
   * Typed with the app's own gauge view class, so the lookup casts to it and fails with
   * ClassCastException if another view class holds this id.
   */
  @NonNull
  public final ProbabilityGaugeView probGauge;

  /**
   * Each card is bound only as a LinearLayout container; its child views get no fields here.
   */
  @NonNull
  public final LinearLayout risksCard;

  @NonNull
  public final LinearLayout signalsCard;

  @NonNull
  public final LinearLayout strengthsCard;

  @NonNull
  public final TextView subtitle;

  /**
   * A plain LinearLayout, not a toolbar widget, so only LinearLayout methods are available through
   * this field.
   */
  @NonNull
  public final LinearLayout toolbar;

  private ActivityDealInsightsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView btnAiReport, @NonNull ImageButton btnBack,
      @NonNull FrameLayout gaugeCard, @NonNull ProbabilityGaugeView probGauge,
      @NonNull LinearLayout risksCard, @NonNull LinearLayout signalsCard,
      @NonNull LinearLayout strengthsCard, @NonNull TextView subtitle,
      @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.btnAiReport = btnAiReport;
    this.btnBack = btnBack;
    this.gaugeCard = gaugeCard;
    this.probGauge = probGauge;
    this.risksCard = risksCard;
    this.signalsCard = signalsCard;
    this.strengthsCard = strengthsCard;
    this.subtitle = subtitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDealInsightsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDealInsightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the layout root; attaching, when requested, is done by hand
    // below.
    View root = inflater.inflate(R.layout.activity_deal_insights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDealInsightsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error below.
    int id;
    // Nine lookups in alphabetical order; the first null stops the rest and fixes the reported id.
    missingId: {
      id = R.id.btnAiReport;
      TextView btnAiReport = ViewBindings.findChildViewById(rootView, id);
      if (btnAiReport == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.gaugeCard;
      FrameLayout gaugeCard = ViewBindings.findChildViewById(rootView, id);
      if (gaugeCard == null) {
        break missingId;
      }

      id = R.id.probGauge;
      // Nesting does not matter: the search covers all descendants of the root, so a view inside
      // gaugeCard is found the same way.
      ProbabilityGaugeView probGauge = ViewBindings.findChildViewById(rootView, id);
      if (probGauge == null) {
        break missingId;
      }

      id = R.id.risksCard;
      LinearLayout risksCard = ViewBindings.findChildViewById(rootView, id);
      if (risksCard == null) {
        break missingId;
      }

      id = R.id.signalsCard;
      LinearLayout signalsCard = ViewBindings.findChildViewById(rootView, id);
      if (signalsCard == null) {
        break missingId;
      }

      id = R.id.strengthsCard;
      LinearLayout strengthsCard = ViewBindings.findChildViewById(rootView, id);
      if (strengthsCard == null) {
        break missingId;
      }

      id = R.id.subtitle;
      // R.id.subtitle is one app-wide constant shared with other layouts; the search stays within
      // this root, so only this layout's view is found.
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // A root of any type other than ConstraintLayout throws ClassCastException here, after all
      // lookups pass.
      return new ActivityDealInsightsBinding((ConstraintLayout) rootView, btnAiReport, btnBack,
          gaugeCard, probGauge, risksCard, signalsCard, strengthsCard, subtitle, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
