/*
 * Binds the fragment_profile_v2 layout: a LinearLayout root with seven row layouts (folders,
 * history, security, settings, subscribe, test notification, wallet) and a TextView for the wallet
 * balance. Callers get an instance through either inflate overload, which inflates the layout and
 * then calls bind, or by passing an existing root to bind. bind checks all eight children in
 * declaration order and constructs the object only after every lookup succeeds. Any missing id
 * aborts with an exception that names that id, so a partly bound object never exists.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class FragmentProfileV2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowFolders;

  @NonNull
  public final LinearLayout rowHistory;

  @NonNull
  public final LinearLayout rowSecurity;

  @NonNull
  public final LinearLayout rowSettings;

  @NonNull
  public final LinearLayout rowSubscribe;

  @NonNull
  public final LinearLayout rowTestNotif;

  @NonNull
  public final LinearLayout rowWallet;

  @NonNull
  public final TextView walletBalance;

  /**
   * This is private, so every instance passes through bind, where each argument has already been
   * checked against null.
   */
  private FragmentProfileV2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout rowFolders,
      @NonNull LinearLayout rowHistory, @NonNull LinearLayout rowSecurity,
      @NonNull LinearLayout rowSettings, @NonNull LinearLayout rowSubscribe,
      @NonNull LinearLayout rowTestNotif, @NonNull LinearLayout rowWallet,
      @NonNull TextView walletBalance) {
    this.rootView = rootView;
    this.rowFolders = rowFolders;
    this.rowHistory = rowHistory;
    this.rowSecurity = rowSecurity;
    this.rowSettings = rowSettings;
    this.rowSubscribe = rowSubscribe;
    this.rowTestNotif = rowTestNotif;
    this.rowWallet = rowWallet;
    this.walletBalance = walletBalance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileV2Binding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false returns a detached view that has no parent-supplied layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here because LayoutInflater returns the parent, not the inflated root, when
    // attachToRoot is true, and bind needs the root. The view is added by hand afterwards. A null
    // parent with attachToParent true makes addView throw.
    View root = inflater.inflate(R.layout.fragment_profile_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileV2Binding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rowFolders;
      // The search covers only views below rootView and yields null rather than throwing when the
      // id is absent.
      LinearLayout rowFolders = ViewBindings.findChildViewById(rootView, id);
      if (rowFolders == null) {
        break missingId;
      }

      id = R.id.rowHistory;
      LinearLayout rowHistory = ViewBindings.findChildViewById(rootView, id);
      if (rowHistory == null) {
        break missingId;
      }

      id = R.id.rowSecurity;
      LinearLayout rowSecurity = ViewBindings.findChildViewById(rootView, id);
      if (rowSecurity == null) {
        break missingId;
      }

      id = R.id.rowSettings;
      LinearLayout rowSettings = ViewBindings.findChildViewById(rootView, id);
      if (rowSettings == null) {
        break missingId;
      }

      id = R.id.rowSubscribe;
      LinearLayout rowSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (rowSubscribe == null) {
        break missingId;
      }

      id = R.id.rowTestNotif;
      LinearLayout rowTestNotif = ViewBindings.findChildViewById(rootView, id);
      if (rowTestNotif == null) {
        break missingId;
      }

      id = R.id.rowWallet;
      LinearLayout rowWallet = ViewBindings.findChildViewById(rootView, id);
      if (rowWallet == null) {
        break missingId;
      }

      id = R.id.walletBalance;
      TextView walletBalance = ViewBindings.findChildViewById(rootView, id);
      if (walletBalance == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentProfileV2Binding((LinearLayout) rootView, rowFolders, rowHistory,
          rowSecurity, rowSettings, rowSubscribe, rowTestNotif, rowWallet, walletBalance);
    }
    // id holds the value set just before the failing lookup. For example, if rowSettings and
    // rowWallet are both absent, only rowSettings is reported, because the search stops at the
    // first miss.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
