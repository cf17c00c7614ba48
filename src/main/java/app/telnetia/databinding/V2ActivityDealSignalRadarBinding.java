/*
 * Gives typed access to a layout whose root is a ScrollView holding four TextViews and one
 * LinearLayout. Both inflate overloads build the tree from R.layout.v2_activity_deal_signal_radar
 * and pass the root to bind. bind looks each child up by id in a fixed order and stops at the
 * first one that is absent. Once the constructor runs, every field is a final, non-null reference.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class V2ActivityDealSignalRadarBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView v2RadarBack;

  @NonNull
  public final TextView v2RadarCallName;

  @NonNull
  public final TextView v2RadarScore;

  @NonNull
  public final TextView v2RadarScoreLabel;

  @NonNull
  public final LinearLayout v2RadarSignalList;

  /**
   * Holds the same ScrollView object as rootView; bind casts the root once for each and passes
   * both to the constructor.
   */
  @NonNull
  public final ScrollView v2Root;

  private V2ActivityDealSignalRadarBinding(@NonNull ScrollView rootView,
      @NonNull TextView v2RadarBack, @NonNull TextView v2RadarCallName,
      @NonNull TextView v2RadarScore, @NonNull TextView v2RadarScoreLabel,
      @NonNull LinearLayout v2RadarSignalList, @NonNull ScrollView v2Root) {
    this.rootView = rootView;
    this.v2RadarBack = v2RadarBack;
    this.v2RadarCallName = v2RadarCallName;
    this.v2RadarScore = v2RadarScore;
    this.v2RadarScoreLabel = v2RadarScoreLabel;
    this.v2RadarSignalList = v2RadarSignalList;
    this.v2Root = v2Root;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityDealSignalRadarBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityDealSignalRadarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater size the root's layout params for
    // that parent without adding it; attachToParent true needs a non-null parent for the addView
    // below.
    View root = inflater.inflate(R.layout.v2_activity_deal_signal_radar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityDealSignalRadarBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first view not
    // found in this listed order.
    missingId: {
      id = R.id.v2_radar_back;
      TextView v2RadarBack = ViewBindings.findChildViewById(rootView, id);
      if (v2RadarBack == null) {
        break missingId;
      }

      id = R.id.v2_radar_call_name;
      TextView v2RadarCallName = ViewBindings.findChildViewById(rootView, id);
      if (v2RadarCallName == null) {
        break missingId;
      }

      id = R.id.v2_radar_score;
      TextView v2RadarScore = ViewBindings.findChildViewById(rootView, id);
      if (v2RadarScore == null) {
        break missingId;
      }

      id = R.id.v2_radar_score_label;
      TextView v2RadarScoreLabel = ViewBindings.findChildViewById(rootView, id);
      if (v2RadarScoreLabel == null) {
        break missingId;
      }

      id = R.id.v2_radar_signal_list;
      LinearLayout v2RadarSignalList = ViewBindings.findChildViewById(rootView, id);
      if (v2RadarSignalList == null) {
        break missingId;
      }

      // The root must be a ScrollView, or this cast throws ClassCastException rather than the
      // missing-view error.
      ScrollView v2Root = (ScrollView) rootView;

      return new V2ActivityDealSignalRadarBinding((ScrollView) rootView, v2RadarBack,
          v2RadarCallName, v2RadarScore, v2RadarScoreLabel, v2RadarSignalList, v2Root);
    }
    // Reached only through a break; if v2_radar_score is absent, id still holds
    // R.id.v2_radar_score and its full resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
