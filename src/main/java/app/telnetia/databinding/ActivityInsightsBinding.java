/*
 * Binds the insights screen from a ConstraintLayout root, exposing a back image, share text, top
 * bar, hesitation card, summary, action and hesitation list containers, a transcript header with
 * toggle and body, and text views for emotion, intent, their confidences, meta, risk and success
 * percentage. The inflate() overloads build the tree and route its root into bind(), which looks
 * up seventeen child IDs in order and builds the binding only when all exist. The first absent ID
 * ends the lookup and is named in a NullPointerException, so callers never get a partly filled
 * binding.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityInsightsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * btnBack is an ImageView and btnShare a TextView; neither is a Button, but both take click
   * listeners as any View does.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView btnShare;

  @NonNull
  public final LinearLayout hesitationCard;

  /**
   * listActions, listHesitations and listSummary are plain LinearLayouts with no adapter, so their
   * contents are whatever child views are added to them.
   */
  @NonNull
  public final LinearLayout listActions;

  @NonNull
  public final LinearLayout listHesitations;

  @NonNull
  public final LinearLayout listSummary;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final LinearLayout transcriptHeader;

  /**
   * transcriptHeader, transcriptToggle and tvTranscript are three separate views; the binding
   * holds no expanded or collapsed state for them.
   */
  @NonNull
  public final TextView transcriptToggle;

  @NonNull
  public final TextView tvEmotion;

  @NonNull
  public final TextView tvEmotionConf;

  @NonNull
  public final TextView tvIntent;

  @NonNull
  public final TextView tvIntentConf;

  @NonNull
  public final TextView tvMeta;

  @NonNull
  public final TextView tvRisk;

  @NonNull
  public final TextView tvSuccessPct;

  @NonNull
  public final TextView tvTranscript;

  private ActivityInsightsBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull TextView btnShare, @NonNull LinearLayout hesitationCard,
      @NonNull LinearLayout listActions, @NonNull LinearLayout listHesitations,
      @NonNull LinearLayout listSummary, @NonNull LinearLayout topBar,
      @NonNull LinearLayout transcriptHeader, @NonNull TextView transcriptToggle,
      @NonNull TextView tvEmotion, @NonNull TextView tvEmotionConf, @NonNull TextView tvIntent,
      @NonNull TextView tvIntentConf, @NonNull TextView tvMeta, @NonNull TextView tvRisk,
      @NonNull TextView tvSuccessPct, @NonNull TextView tvTranscript) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnShare = btnShare;
    this.hesitationCard = hesitationCard;
    this.listActions = listActions;
    this.listHesitations = listHesitations;
    this.listSummary = listSummary;
    this.topBar = topBar;
    this.transcriptHeader = transcriptHeader;
    this.transcriptToggle = transcriptToggle;
    this.tvEmotion = tvEmotion;
    this.tvEmotionConf = tvEmotionConf;
    this.tvIntent = tvIntent;
    this.tvIntentConf = tvIntentConf;
    this.tvMeta = tvMeta;
    this.tvRisk = tvRisk;
    this.tvSuccessPct = tvSuccessPct;
    this.tvTranscript = tvTranscript;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInsightsBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInsightsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached so the inflater returns it rather than the parent; if
    // attachToParent is true it is then added to parent, which must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_insights, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInsightsBinding bind(@NonNull View rootView) {
    // Each lookup keeps its ID in "id" so a missing view can be named in the exception.
    int id;
    // Checks follow field order from btnBack to tvTranscript; a missing tv_risk, for instance, is
    // reported even when tv_transcript is absent too, because tv_risk is looked up first.
    missingId: {
      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_share;
      TextView btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.hesitation_card;
      LinearLayout hesitationCard = ViewBindings.findChildViewById(rootView, id);
      if (hesitationCard == null) {
        break missingId;
      }

      id = R.id.list_actions;
      LinearLayout listActions = ViewBindings.findChildViewById(rootView, id);
      if (listActions == null) {
        break missingId;
      }

      id = R.id.list_hesitations;
      LinearLayout listHesitations = ViewBindings.findChildViewById(rootView, id);
      if (listHesitations == null) {
        break missingId;
      }

      id = R.id.list_summary;
      LinearLayout listSummary = ViewBindings.findChildViewById(rootView, id);
      if (listSummary == null) {
        break missingId;
      }

      // R.id.top_bar is also used by ActivityHomeBinding, but the search covers only the children
      // of this rootView, so the home screen's top bar is never returned here.
      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.transcript_header;
      LinearLayout transcriptHeader = ViewBindings.findChildViewById(rootView, id);
      if (transcriptHeader == null) {
        break missingId;
      }

      id = R.id.transcript_toggle;
      TextView transcriptToggle = ViewBindings.findChildViewById(rootView, id);
      if (transcriptToggle == null) {
        break missingId;
      }

      id = R.id.tv_emotion;
      TextView tvEmotion = ViewBindings.findChildViewById(rootView, id);
      if (tvEmotion == null) {
        break missingId;
      }

      id = R.id.tv_emotion_conf;
      TextView tvEmotionConf = ViewBindings.findChildViewById(rootView, id);
      if (tvEmotionConf == null) {
        break missingId;
      }

      id = R.id.tv_intent;
      TextView tvIntent = ViewBindings.findChildViewById(rootView, id);
      if (tvIntent == null) {
        break missingId;
      }

      id = R.id.tv_intent_conf;
      TextView tvIntentConf = ViewBindings.findChildViewById(rootView, id);
      if (tvIntentConf == null) {
        break missingId;
      }

      id = R.id.tv_meta;
      TextView tvMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvMeta == null) {
        break missingId;
      }

      id = R.id.tv_risk;
      TextView tvRisk = ViewBindings.findChildViewById(rootView, id);
      if (tvRisk == null) {
        break missingId;
      }

      id = R.id.tv_success_pct;
      TextView tvSuccessPct = ViewBindings.findChildViewById(rootView, id);
      if (tvSuccessPct == null) {
        break missingId;
      }

      id = R.id.tv_transcript;
      TextView tvTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tvTranscript == null) {
        break missingId;
      }

      // ClassCastException is still possible here if a root of another type is passed to bind(),
      // even though all seventeen lookups have passed.
      return new ActivityInsightsBinding((ConstraintLayout) rootView, btnBack, btnShare,
          hesitationCard, listActions, listHesitations, listSummary, topBar, transcriptHeader,
          transcriptToggle, tvEmotion, tvEmotionConf, tvIntent, tvIntentConf, tvMeta, tvRisk,
          tvSuccessPct, tvTranscript);
    }
    // getResourceName maps the int ID back to a name of the form package:id/entry, so the message
    // shows, for example, id/tv_meta instead of a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
