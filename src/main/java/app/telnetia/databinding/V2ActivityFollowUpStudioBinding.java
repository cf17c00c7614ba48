/*
 * Gives typed access to a layout whose root is a ScrollView with eleven child views: one EditText
 * and ten TextViews. Both inflate overloads inflate R.layout.v2_activity_follow_up_studio and hand
 * the root to bind. bind finds each child by id and throws on the first one absent. The root is
 * reachable twice, through getRoot and through v2Root, and all references are final once the
 * constructor has run.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class V2ActivityFollowUpStudioBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView v2FollowupBack;

  /**
   * The only editable view in this binding; every other child is typed as TextView, so the lookup
   * result is narrowed to EditText here.
   */
  @NonNull
  public final EditText v2FollowupBody;

  @NonNull
  public final TextView v2FollowupCallName;

  @NonNull
  public final TextView v2FollowupChannelLabel;

  @NonNull
  public final TextView v2FollowupCopy;

  @NonNull
  public final TextView v2FollowupRegenerate;

  @NonNull
  public final TextView v2FollowupShare;

  @NonNull
  public final ScrollView v2Root;

  @NonNull
  public final TextView v2TabEmail;

  @NonNull
  public final TextView v2TabNote;

  @NonNull
  public final TextView v2TabSms;

  @NonNull
  public final TextView v2TabWhatsapp;

  private V2ActivityFollowUpStudioBinding(@NonNull ScrollView rootView,
      @NonNull TextView v2FollowupBack, @NonNull EditText v2FollowupBody,
      @NonNull TextView v2FollowupCallName, @NonNull TextView v2FollowupChannelLabel,
      @NonNull TextView v2FollowupCopy, @NonNull TextView v2FollowupRegenerate,
      @NonNull TextView v2FollowupShare, @NonNull ScrollView v2Root, @NonNull TextView v2TabEmail,
      @NonNull TextView v2TabNote, @NonNull TextView v2TabSms, @NonNull TextView v2TabWhatsapp) {
    this.rootView = rootView;
    this.v2FollowupBack = v2FollowupBack;
    this.v2FollowupBody = v2FollowupBody;
    this.v2FollowupCallName = v2FollowupCallName;
    this.v2FollowupChannelLabel = v2FollowupChannelLabel;
    this.v2FollowupCopy = v2FollowupCopy;
    this.v2FollowupRegenerate = v2FollowupRegenerate;
    this.v2FollowupShare = v2FollowupShare;
    this.v2Root = v2Root;
    this.v2TabEmail = v2TabEmail;
    this.v2TabNote = v2TabNote;
    this.v2TabSms = v2TabSms;
    this.v2TabWhatsapp = v2TabWhatsapp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityFollowUpStudioBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityFollowUpStudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attach false while passing parent gives the root layout params for that parent; the
    // manual addView then attaches it, which needs a non-null parent.
    View root = inflater.inflate(R.layout.v2_activity_follow_up_studio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityFollowUpStudioBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first writes its id, so breaking out of this labeled block leaves id set to the
    // first view, in this listed order, that was not found.
    missingId: {
      id = R.id.v2_followup_back;
      TextView v2FollowupBack = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupBack == null) {
        break missingId;
      }

      id = R.id.v2_followup_body;
      EditText v2FollowupBody = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupBody == null) {
        break missingId;
      }

      id = R.id.v2_followup_call_name;
      TextView v2FollowupCallName = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupCallName == null) {
        break missingId;
      }

      id = R.id.v2_followup_channel_label;
      TextView v2FollowupChannelLabel = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupChannelLabel == null) {
        break missingId;
      }

      id = R.id.v2_followup_copy;
      TextView v2FollowupCopy = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupCopy == null) {
        break missingId;
      }

      id = R.id.v2_followup_regenerate;
      TextView v2FollowupRegenerate = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupRegenerate == null) {
        break missingId;
      }

      id = R.id.v2_followup_share;
      TextView v2FollowupShare = ViewBindings.findChildViewById(rootView, id);
      if (v2FollowupShare == null) {
        break missingId;
      }

      // The root cast sits between the lookups. A root that is not a ScrollView therefore throws
      // ClassCastException after the first seven children are found, and before the four tab views
      // are checked.
      ScrollView v2Root = (ScrollView) rootView;

      id = R.id.v2_tab_email;
      TextView v2TabEmail = ViewBindings.findChildViewById(rootView, id);
      if (v2TabEmail == null) {
        break missingId;
      }

      id = R.id.v2_tab_note;
      TextView v2TabNote = ViewBindings.findChildViewById(rootView, id);
      if (v2TabNote == null) {
        break missingId;
      }

      id = R.id.v2_tab_sms;
      TextView v2TabSms = ViewBindings.findChildViewById(rootView, id);
      if (v2TabSms == null) {
        break missingId;
      }

      id = R.id.v2_tab_whatsapp;
      TextView v2TabWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (v2TabWhatsapp == null) {
        break missingId;
      }

      // Every local is non-null here, because each null result has already broken out of the
      // block.
      return new V2ActivityFollowUpStudioBinding((ScrollView) rootView, v2FollowupBack,
          v2FollowupBody, v2FollowupCallName, v2FollowupChannelLabel, v2FollowupCopy,
          v2FollowupRegenerate, v2FollowupShare, v2Root, v2TabEmail, v2TabNote, v2TabSms,
          v2TabWhatsapp);
    }
    // For example, if only v2_tab_sms is absent, the break after its lookup leaves id as
    // R.id.v2_tab_sms, and its full resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
