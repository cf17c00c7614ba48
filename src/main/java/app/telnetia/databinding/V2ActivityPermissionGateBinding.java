/*
 * Gives typed access to a layout with a ScrollView root, three LinearLayouts and three TextViews.
 * Both inflate overloads inflate R.layout.v2_activity_permission_gate and call bind. bind finds
 * the six children by id in a fixed order and throws on the first one that is absent, before it
 * casts the root. The root is exposed both as getRoot and as v2Root, and every field is final.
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

public final class V2ActivityPermissionGateBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView v2PermAllowAll;

  @NonNull
  public final LinearLayout v2PermCardAudio;

  @NonNull
  public final LinearLayout v2PermCardMic;

  @NonNull
  public final LinearLayout v2PermCardNotif;

  @NonNull
  public final TextView v2PermContinue;

  @NonNull
  public final TextView v2PermSettings;

  @NonNull
  public final ScrollView v2Root;

  private V2ActivityPermissionGateBinding(@NonNull ScrollView rootView,
      @NonNull TextView v2PermAllowAll, @NonNull LinearLayout v2PermCardAudio,
      @NonNull LinearLayout v2PermCardMic, @NonNull LinearLayout v2PermCardNotif,
      @NonNull TextView v2PermContinue, @NonNull TextView v2PermSettings,
      @NonNull ScrollView v2Root) {
    this.rootView = rootView;
    this.v2PermAllowAll = v2PermAllowAll;
    this.v2PermCardAudio = v2PermCardAudio;
    this.v2PermCardMic = v2PermCardMic;
    this.v2PermCardNotif = v2PermCardNotif;
    this.v2PermContinue = v2PermContinue;
    this.v2PermSettings = v2PermSettings;
    this.v2Root = v2Root;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityPermissionGateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityPermissionGateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but without attaching sets layout params for it; attachToParent true
    // needs a non-null parent for the addView that follows.
    View root = inflater.inflate(R.layout.v2_activity_permission_gate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityPermissionGateBinding bind(@NonNull View rootView) {
    int id;
    // Each step assigns id before the search, so a break leaves id naming the first absent view,
    // in this order: allow-all, audio, mic, notif, continue, settings.
    missingId: {
      id = R.id.v2_perm_allow_all;
      TextView v2PermAllowAll = ViewBindings.findChildViewById(rootView, id);
      if (v2PermAllowAll == null) {
        break missingId;
      }

      id = R.id.v2_perm_card_audio;
      LinearLayout v2PermCardAudio = ViewBindings.findChildViewById(rootView, id);
      if (v2PermCardAudio == null) {
        break missingId;
      }

      id = R.id.v2_perm_card_mic;
      LinearLayout v2PermCardMic = ViewBindings.findChildViewById(rootView, id);
      if (v2PermCardMic == null) {
        break missingId;
      }

      id = R.id.v2_perm_card_notif;
      LinearLayout v2PermCardNotif = ViewBindings.findChildViewById(rootView, id);
      if (v2PermCardNotif == null) {
        break missingId;
      }

      id = R.id.v2_perm_continue;
      TextView v2PermContinue = ViewBindings.findChildViewById(rootView, id);
      if (v2PermContinue == null) {
        break missingId;
      }

      id = R.id.v2_perm_settings;
      TextView v2PermSettings = ViewBindings.findChildViewById(rootView, id);
      if (v2PermSettings == null) {
        break missingId;
      }

      // The cast runs only after all six children are found, so a root that is not a ScrollView
      // throws ClassCastException here rather than the missing-view error.
      ScrollView v2Root = (ScrollView) rootView;

      return new V2ActivityPermissionGateBinding((ScrollView) rootView, v2PermAllowAll,
          v2PermCardAudio, v2PermCardMic, v2PermCardNotif, v2PermContinue, v2PermSettings, v2Root);
    }
    // If v2_perm_card_mic and v2_perm_settings are both absent, id holds R.id.v2_perm_card_mic,
    // which is checked earlier, and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
