/*
 * Gives typed access to the telnetia_activity_privacy_security layout: a ScrollView root and one
 * button. Both inflate overloads feed bind. bind makes the single lookup and either returns a
 * binding or throws, so a binding never exists without its button.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

/**
 * Holds the root and the single button of telnetia_activity_privacy_security. bind throws if the
 * button is missing.
 */
public final class TelnetiaActivityPrivacySecurityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button telnetiaBtnOpenPrivacyWeb;

  private TelnetiaActivityPrivacySecurityBinding(@NonNull ScrollView rootView,
      @NonNull Button telnetiaBtnOpenPrivacyWeb) {
    this.rootView = rootView;
    this.telnetiaBtnOpenPrivacyWeb = telnetiaBtnOpenPrivacyWeb;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaActivityPrivacySecurityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaActivityPrivacySecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root layout params from parent. The
    // addView below then attaches it only on request and needs parent to be non-null.
    View root = inflater.inflate(R.layout.telnetia_activity_privacy_security, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaActivityPrivacySecurityBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, a break can only mean the button is missing, so the message always
    // names R.id.telnetia_btn_open_privacy_web.
    missingId: {
      id = R.id.telnetia_btn_open_privacy_web;
      Button telnetiaBtnOpenPrivacyWeb = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaBtnOpenPrivacyWeb == null) {
        break missingId;
      }

      // The unchecked cast requires the layout root to be a ScrollView, and any other type throws
      // ClassCastException.
      return new TelnetiaActivityPrivacySecurityBinding((ScrollView) rootView,
          telnetiaBtnOpenPrivacyWeb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
