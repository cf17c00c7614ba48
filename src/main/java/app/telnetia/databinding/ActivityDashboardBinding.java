/*
 * Binds the activity_dashboard layout to nine typed fields, one of which is the CoordinatorLayout
 * root itself. inflate builds the tree and passes its root to bind, which resolves the other eight
 * views below that root by id and takes the root-level field by a cast rather than a lookup. Any
 * absent view makes bind throw a NullPointerException naming its id, so no binding is returned.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;
import app.telnetia.ui.components.SparklineView;

public final class ActivityDashboardBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout cardTotalCalls;

  /**
   * Same object as rootView: bind sets both from the one root view, so this public field and
   * getRoot return an identical reference.
   */
  @NonNull
  public final CoordinatorLayout dashboardRoot;

  @NonNull
  public final LinearLayout recentCallsList;

  /**
   * Typed with the app's own view class; an id on a view of another class fails with
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final SparklineView sparkline;

  @NonNull
  public final TextView textDelta;

  /**
   * Bound like every other view, so it must be present in the layout even when it is not shown.
   */
  @NonNull
  public final TextView textEmpty;

  @NonNull
  public final TextView textGreeting;

  @NonNull
  public final TextView textTotalCalls;

  @NonNull
  public final TextView titleBrand;

  private ActivityDashboardBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout cardTotalCalls, @NonNull CoordinatorLayout dashboardRoot,
      @NonNull LinearLayout recentCallsList, @NonNull SparklineView sparkline,
      @NonNull TextView textDelta, @NonNull TextView textEmpty, @NonNull TextView textGreeting,
      @NonNull TextView textTotalCalls, @NonNull TextView titleBrand) {
    this.rootView = rootView;
    this.cardTotalCalls = cardTotalCalls;
    this.dashboardRoot = dashboardRoot;
    this.recentCallsList = recentCallsList;
    this.sparkline = sparkline;
    this.textDelta = textDelta;
    this.textEmpty = textEmpty;
    this.textGreeting = textGreeting;
    this.textTotalCalls = textTotalCalls;
    this.titleBrand = titleBrand;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; false keeps the returned view the layout root for
    // bind.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error below.
    int id;
    // Eight lookups run in alphabetical field order; the reported id is the first missing one in
    // that order.
    missingId: {
      id = R.id.card_total_calls;
      LinearLayout cardTotalCalls = ViewBindings.findChildViewById(rootView, id);
      if (cardTotalCalls == null) {
        break missingId;
      }

      // No lookup here: findChildViewById searches only below the root and would never match the
      // root itself, so the root is cast instead, and this step cannot fail for absence.
      CoordinatorLayout dashboardRoot = (CoordinatorLayout) rootView;

      id = R.id.recent_calls_list;
      LinearLayout recentCallsList = ViewBindings.findChildViewById(rootView, id);
      if (recentCallsList == null) {
        break missingId;
      }

      id = R.id.sparkline;
      SparklineView sparkline = ViewBindings.findChildViewById(rootView, id);
      if (sparkline == null) {
        break missingId;
      }

      id = R.id.text_delta;
      TextView textDelta = ViewBindings.findChildViewById(rootView, id);
      if (textDelta == null) {
        break missingId;
      }

      id = R.id.text_empty;
      TextView textEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textEmpty == null) {
        break missingId;
      }

      id = R.id.text_greeting;
      TextView textGreeting = ViewBindings.findChildViewById(rootView, id);
      if (textGreeting == null) {
        break missingId;
      }

      id = R.id.text_total_calls;
      TextView textTotalCalls = ViewBindings.findChildViewById(rootView, id);
      if (textTotalCalls == null) {
        break missingId;
      }

      id = R.id.title_brand;
      TextView titleBrand = ViewBindings.findChildViewById(rootView, id);
      if (titleBrand == null) {
        break missingId;
      }

      // The root is cast again and passed twice, as rootView and as dashboardRoot; any other root
      // type throws ClassCastException.
      return new ActivityDashboardBinding((CoordinatorLayout) rootView, cardTotalCalls,
          dashboardRoot, recentCallsList, sparkline, textDelta, textEmpty, textGreeting,
          textTotalCalls, titleBrand);
    }
    // The resource name gives a readable id, so a missing sparkline yields a message ending in
    // id/sparkline.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
