/*
 * Exposes the single WebView of the activity_web_payment layout, with its FrameLayout root
 * reachable through getRoot. inflate builds the layout and calls bind, which finds the WebView by
 * id or throws with that id's resource name.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityWebPaymentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView webPaymentView;

  private ActivityWebPaymentBinding(@NonNull FrameLayout rootView,
      @NonNull WebView webPaymentView) {
    this.rootView = rootView;
    this.webPaymentView = webPaymentView;
  }

  @NonNull
  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebPaymentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation; it is added to parent only when attachToParent
    // is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_web_payment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebPaymentBinding bind(@NonNull View rootView) {
    // With only one required child, the check sits inline instead of in a labelled block.
    int id = R.id.web_payment_view;
    WebView webPaymentView = ViewBindings.findChildViewById(rootView, id);
    if (webPaymentView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // Fails with ClassCastException if the root passed in is not a FrameLayout.
    return new ActivityWebPaymentBinding((FrameLayout) rootView, webPaymentView);
  }
}
