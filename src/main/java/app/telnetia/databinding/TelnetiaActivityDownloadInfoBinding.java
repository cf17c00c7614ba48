/*
 * Connects the telnetia_activity_download_info layout to a ScrollView root, a button and a version
 * TextView. Both inflate overloads delegate to bind, which resolves the button first and the text
 * second. A binding exists only if both are found.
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

/**
 * Typed handles to the two views of telnetia_activity_download_info. bind throws before
 * construction if either is absent, so neither field is null.
 */
public final class TelnetiaActivityDownloadInfoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button telnetiaBtnOpenDownloadPage;

  @NonNull
  public final TextView telnetiaDlCurrentVersion;

  private TelnetiaActivityDownloadInfoBinding(@NonNull ScrollView rootView,
      @NonNull Button telnetiaBtnOpenDownloadPage, @NonNull TextView telnetiaDlCurrentVersion) {
    this.rootView = rootView;
    this.telnetiaBtnOpenDownloadPage = telnetiaBtnOpenDownloadPage;
    this.telnetiaDlCurrentVersion = telnetiaDlCurrentVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaActivityDownloadInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaActivityDownloadInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params to the inflated root, but attaching happens only through the
    // addView below. attachToParent true with a null parent would fail there.
    View root = inflater.inflate(R.layout.telnetia_activity_download_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaActivityDownloadInfoBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup jump straight to the throw with id still set. A
    // missing button reports R.id.telnetia_btn_open_download_page even if the text is also absent.
    missingId: {
      id = R.id.telnetia_btn_open_download_page;
      Button telnetiaBtnOpenDownloadPage = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaBtnOpenDownloadPage == null) {
        break missingId;
      }

      id = R.id.telnetia_dl_current_version;
      TextView telnetiaDlCurrentVersion = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaDlCurrentVersion == null) {
        break missingId;
      }

      // The root is cast to ScrollView without a check, so any other root type raises
      // ClassCastException here.
      return new TelnetiaActivityDownloadInfoBinding((ScrollView) rootView,
          telnetiaBtnOpenDownloadPage, telnetiaDlCurrentVersion);
    }
    // The integer id is mapped back to its resource name so the exception message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
