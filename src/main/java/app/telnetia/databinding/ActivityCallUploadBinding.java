/*
 * Holds typed references to the views of the activity_call_upload layout, so callers reach them
 * without repeated id lookups. Either inflate overload builds the view tree and hands its root to
 * bind, which resolves each required child by id below that root and only then calls the private
 * constructor. Every field is final and set once, and bind throws before any instance exists if a
 * view is absent, so a caller never holds a partly filled binding.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;
import app.telnetia.ui.components.TelnetiaAnimatedLogoView;

public final class ActivityCallUploadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnPickAudio;

  @NonNull
  public final ProgressBar processingBar;

  /**
   * Declared with the app's own view class; the generic lookup in bind assigns to this type, so an
   * id placed on a different view class fails with ClassCastException rather than the missing-view
   * error.
   */
  @NonNull
  public final TelnetiaAnimatedLogoView processingLogo;

  @NonNull
  public final LinearLayout processingPanel;

  @NonNull
  public final ScrollView scrollPick;

  /**
   * The four step labels are looked up, like all fields, in alphabetical order, so when several
   * views are missing the error names the alphabetically first one.
   */
  @NonNull
  public final TextView stepEmotion;

  @NonNull
  public final TextView stepPredict;

  @NonNull
  public final TextView stepTranscribe;

  @NonNull
  public final TextView stepUpload;

  @NonNull
  public final TextView tvProcessingPercent;

  @NonNull
  public final TextView tvStage;

  @NonNull
  public final TextView tvSubstage;

  private ActivityCallUploadBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull Button btnPickAudio, @NonNull ProgressBar processingBar,
      @NonNull TelnetiaAnimatedLogoView processingLogo, @NonNull LinearLayout processingPanel,
      @NonNull ScrollView scrollPick, @NonNull TextView stepEmotion,
      @NonNull TextView stepPredict, @NonNull TextView stepTranscribe, @NonNull TextView stepUpload,
      @NonNull TextView tvProcessingPercent, @NonNull TextView tvStage,
      @NonNull TextView tvSubstage) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnPickAudio = btnPickAudio;
    this.processingBar = processingBar;
    this.processingLogo = processingLogo;
    this.processingPanel = processingPanel;
    this.scrollPick = scrollPick;
    this.stepEmotion = stepEmotion;
    this.stepPredict = stepPredict;
    this.stepTranscribe = stepTranscribe;
    this.stepUpload = stepUpload;
    this.tvProcessingPercent = tvProcessingPercent;
    this.tvStage = tvStage;
    this.tvSubstage = tvSubstage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root; false stops
    // the inflater attaching it, because attaching there would make inflate return the parent
    // instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.activity_call_upload, parent, false);
    // Precondition: attachToParent true needs a non-null parent despite the @Nullable mark, since
    // addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallUploadBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error below.
    int id;
    // The block's only normal exit is the return, reached only when all thirteen lookups succeed;
    // every other path falls through to the throw.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches the root's descendants, not the root itself; the first null
      // here skips all later lookups.
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_pick_audio;
      Button btnPickAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnPickAudio == null) {
        break missingId;
      }

      id = R.id.processing_bar;
      ProgressBar processingBar = ViewBindings.findChildViewById(rootView, id);
      if (processingBar == null) {
        break missingId;
      }

      id = R.id.processing_logo;
      TelnetiaAnimatedLogoView processingLogo = ViewBindings.findChildViewById(rootView, id);
      if (processingLogo == null) {
        break missingId;
      }

      id = R.id.processing_panel;
      LinearLayout processingPanel = ViewBindings.findChildViewById(rootView, id);
      if (processingPanel == null) {
        break missingId;
      }

      id = R.id.scroll_pick;
      ScrollView scrollPick = ViewBindings.findChildViewById(rootView, id);
      if (scrollPick == null) {
        break missingId;
      }

      id = R.id.step_emotion;
      TextView stepEmotion = ViewBindings.findChildViewById(rootView, id);
      if (stepEmotion == null) {
        break missingId;
      }

      id = R.id.step_predict;
      TextView stepPredict = ViewBindings.findChildViewById(rootView, id);
      if (stepPredict == null) {
        break missingId;
      }

      id = R.id.step_transcribe;
      TextView stepTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (stepTranscribe == null) {
        break missingId;
      }

      id = R.id.step_upload;
      TextView stepUpload = ViewBindings.findChildViewById(rootView, id);
      if (stepUpload == null) {
        break missingId;
      }

      id = R.id.tv_processing_percent;
      TextView tvProcessingPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvProcessingPercent == null) {
        break missingId;
      }

      id = R.id.tv_stage;
      TextView tvStage = ViewBindings.findChildViewById(rootView, id);
      if (tvStage == null) {
        break missingId;
      }

      id = R.id.tv_substage;
      TextView tvSubstage = ViewBindings.findChildViewById(rootView, id);
      if (tvSubstage == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root; any other root type throws ClassCastException
      // here, after all lookups have passed.
      return new ActivityCallUploadBinding((ConstraintLayout) rootView, btnBack, btnPickAudio,
          processingBar, processingLogo, processingPanel, scrollPick, stepEmotion, stepPredict,
          stepTranscribe, stepUpload, tvProcessingPercent, tvStage, tvSubstage);
    }
    // getResourceName gives the package:type/entry form, so a failed tv_stage lookup yields a
    // message ending in id/tv_stage instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
