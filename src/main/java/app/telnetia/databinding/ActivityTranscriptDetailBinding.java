/*
 * Binds the activity_transcript_detail layout to typed fields: three buttons and five text views
 * under a ScrollView root. The inflate overloads create the hierarchy and pass its root to bind.
 * Callers with an existing hierarchy can call bind directly. bind resolves eight children one
 * after another and returns a binding only when every one is present. Otherwise it throws with the
 * name of the first missing id. Layout ids use snake_case, such as btn_copy, while the fields use
 * the matching camelCase, such as btnCopy.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityTranscriptDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView summaryLabel;

  @NonNull
  public final TextView summaryText;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView transcriptText;

  /**
   * Private; bind constructs it only after all eight lookups succeed, so no field holds null.
   */
  private ActivityTranscriptDetailBinding(@NonNull ScrollView rootView, @NonNull Button btnCopy,
      @NonNull Button btnDelete, @NonNull Button btnShare, @NonNull TextView meta,
      @NonNull TextView summaryLabel, @NonNull TextView summaryText, @NonNull TextView title,
      @NonNull TextView transcriptText) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnDelete = btnDelete;
    this.btnShare = btnShare;
    this.meta = meta;
    this.summaryLabel = summaryLabel;
    this.summaryText = summaryText;
    this.title = title;
    this.transcriptText = transcriptText;
  }

  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTranscriptDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTranscriptDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that attaching stays under this method's control; when
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_transcript_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTranscriptDetailBinding bind(@NonNull View rootView) {
    int id;
    // Before each lookup, id is overwritten with the id being searched for; a break therefore
    // carries the failing id to the message code after the block.
    missingId: {
      // Lookups run in a fixed order, so that order decides which id is reported when several are
      // absent.
      id = R.id.btn_copy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      // If btn_delete is missing but btn_copy exists, the first check passes, id stays at
      // btn_delete, and the error message ends in id/btn_delete rather than the field name
      // btnDelete.
      id = R.id.btn_delete;
      Button btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btn_share;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.summary_label;
      TextView summaryLabel = ViewBindings.findChildViewById(rootView, id);
      if (summaryLabel == null) {
        break missingId;
      }

      id = R.id.summary_text;
      TextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      // The same entry name title exists in other layouts; findChildViewById searches only below
      // this rootView, so this finds this layout's view.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.transcript_text;
      TextView transcriptText = ViewBindings.findChildViewById(rootView, id);
      if (transcriptText == null) {
        break missingId;
      }

      // The cast requires a ScrollView root; any other root type throws ClassCastException after
      // all lookups have passed.
      return new ActivityTranscriptDetailBinding((ScrollView) rootView, btnCopy, btnDelete, btnShare,
          meta, summaryLabel, summaryText, title, transcriptText);
    }
    // Only one id is ever reported, the first that failed, even when later ones would fail as
    // well.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
