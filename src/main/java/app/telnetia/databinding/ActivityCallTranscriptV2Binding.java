/*
 * Binds the activity_call_transcript_v2 layout, whose top view is a LinearLayout, to an object
 * with one typed field per view with an id. Either inflate method turns the layout into a tree and
 * hands it to bind, which finds sixteen views by id one after another and casts the top view
 * itself; the first lookup that returns null ends the search with an exception naming that id. A
 * built instance keeps no state beyond these references, and getRoot gives the top view for use as
 * the screen's content.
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
import app.telnetia.ui.components.TelnetiaAnimatedLogoView;
import app.telnetia.ui.components.WaveformView;

public final class ActivityCallTranscriptV2Binding implements ViewBinding {
  /**
   * Typed as LinearLayout, matching this layout's top view; the root field is the same object.
   */
  private final LinearLayout rootView;

  public final TextView btnAiReport;

  /**
   * A TextView in this layout, unlike the ImageButton used for btnBack by the other bindings in
   * this package.
   */
  public final TextView btnBack;

  public final TextView durationText;

  public final TextView errorText;

  public final TelnetiaAnimatedLogoView loadingView;

  public final LinearLayout root;

  public final LinearLayout sentenceContainer;

  public final LinearLayout speakersPanel;

  public final TextView subtitle;

  public final LinearLayout tabBar;

  public final TextView tabSpeakers;

  public final TextView tabTranscript;

  public final TextView title;

  public final LinearLayout toolbar;

  public final ScrollView transcriptPanel;

  public final WaveformView waveform;

  public final LinearLayout waveformCard;

  /**
   * Private; bind calls it only once all sixteen lookups have returned views, so every field is
   * non-null.
   */
  private ActivityCallTranscriptV2Binding(@NonNull LinearLayout rootView,
      @NonNull TextView btnAiReport, @NonNull TextView btnBack, @NonNull TextView durationText,
      @NonNull TextView errorText, @NonNull TelnetiaAnimatedLogoView loadingView,
      @NonNull LinearLayout root, @NonNull LinearLayout sentenceContainer,
      @NonNull LinearLayout speakersPanel, @NonNull TextView subtitle, @NonNull LinearLayout tabBar,
      @NonNull TextView tabSpeakers, @NonNull TextView tabTranscript, @NonNull TextView title,
      @NonNull LinearLayout toolbar, @NonNull ScrollView transcriptPanel,
      @NonNull WaveformView waveform, @NonNull LinearLayout waveformCard) {
    this.rootView = rootView;
    this.btnAiReport = btnAiReport;
    this.btnBack = btnBack;
    this.durationText = durationText;
    this.errorText = errorText;
    this.loadingView = loadingView;
    this.root = root;
    this.sentenceContainer = sentenceContainer;
    this.speakersPanel = speakersPanel;
    this.subtitle = subtitle;
    this.tabBar = tabBar;
    this.tabSpeakers = tabSpeakers;
    this.tabTranscript = tabTranscript;
    this.title = title;
    this.toolbar = toolbar;
    this.transcriptPanel = transcriptPanel;
    this.waveform = waveform;
    this.waveformCard = waveformCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCallTranscriptV2Binding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the top view is inflated without layout params from any
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCallTranscriptV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is never left to the inflater, so this always returns the layout's top view;
    // parent, when given, only shapes that view's layout params.
    View root = inflater.inflate(R.layout.activity_call_transcript_v2, parent, false);
    if (attachToParent) {
      // Only when attachToParent is true; a null parent then throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCallTranscriptV2Binding bind(@NonNull View rootView) {
    // Set to each id before its lookup, so after a break it names the view that was null. If
    // speakersPanel is absent, the lookups for btnAiReport through sentenceContainer succeed, the
    // next returns null, and the message names speakersPanel.
    int id;
    missingId: {
      id = R.id.btnAiReport;
      // Each lookup searches beneath rootView and gives null when no view has the id, which the
      // check below turns into a break.
      TextView btnAiReport = ViewBindings.findChildViewById(rootView, id);
      if (btnAiReport == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.durationText;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.loadingView;
      TelnetiaAnimatedLogoView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      // The top view is cast, not found by id, so a root that is not a LinearLayout throws
      // ClassCastException after five lookups have already succeeded.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.sentenceContainer;
      LinearLayout sentenceContainer = ViewBindings.findChildViewById(rootView, id);
      if (sentenceContainer == null) {
        break missingId;
      }

      id = R.id.speakersPanel;
      LinearLayout speakersPanel = ViewBindings.findChildViewById(rootView, id);
      if (speakersPanel == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.tabBar;
      LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tabSpeakers;
      TextView tabSpeakers = ViewBindings.findChildViewById(rootView, id);
      if (tabSpeakers == null) {
        break missingId;
      }

      id = R.id.tabTranscript;
      TextView tabTranscript = ViewBindings.findChildViewById(rootView, id);
      if (tabTranscript == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.transcriptPanel;
      ScrollView transcriptPanel = ViewBindings.findChildViewById(rootView, id);
      if (transcriptPanel == null) {
        break missingId;
      }

      id = R.id.waveform;
      WaveformView waveform = ViewBindings.findChildViewById(rootView, id);
      if (waveform == null) {
        break missingId;
      }

      id = R.id.waveformCard;
      LinearLayout waveformCard = ViewBindings.findChildViewById(rootView, id);
      if (waveformCard == null) {
        break missingId;
      }

      // rootView is cast a second time here; it is the same object passed as root.
      return new ActivityCallTranscriptV2Binding((LinearLayout) rootView, btnAiReport, btnBack,
          durationText, errorText, loadingView, root, sentenceContainer, speakersPanel, subtitle,
          tabBar, tabSpeakers, tabTranscript, title, toolbar, transcriptPanel, waveform,
          waveformCard);
    }
    // Produces a name like "app.telnetia:id/waveform" for the message. A view of the wrong type
    // never reaches here, since the typed assignment has already thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
