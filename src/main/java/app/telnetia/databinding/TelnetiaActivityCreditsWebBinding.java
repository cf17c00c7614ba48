/*
 * Binds the telnetia_activity_credits_web layout, whose root is a ScrollView, to typed fields for
 * a hint text, two buttons and two status texts. A caller can inflate through either inflate
 * overload or hand an already inflated root to bind. All three paths end in bind, which resolves
 * each child by id in declaration order and then either builds the binding or throws. Instances
 * share no state, and each holds references into one view tree.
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
 * Typed handles to the five views of telnetia_activity_credits_web. All are non-null because bind
 * throws before construction if any is absent.
 */
public final class TelnetiaActivityCreditsWebBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView telnetiaBillingHint;

  @NonNull
  public final Button telnetiaBtnBuyCredits;

  @NonNull
  public final Button telnetiaBtnRefreshWallet;

  @NonNull
  public final TextView telnetiaCreditsBalance;

  @NonNull
  public final TextView telnetiaCreditsStatus;

  private TelnetiaActivityCreditsWebBinding(@NonNull ScrollView rootView,
      @NonNull TextView telnetiaBillingHint, @NonNull Button telnetiaBtnBuyCredits,
      @NonNull Button telnetiaBtnRefreshWallet, @NonNull TextView telnetiaCreditsBalance,
      @NonNull TextView telnetiaCreditsStatus) {
    this.rootView = rootView;
    this.telnetiaBillingHint = telnetiaBillingHint;
    this.telnetiaBtnBuyCredits = telnetiaBtnBuyCredits;
    this.telnetiaBtnRefreshWallet = telnetiaBtnRefreshWallet;
    this.telnetiaCreditsBalance = telnetiaCreditsBalance;
    this.telnetiaCreditsStatus = telnetiaCreditsStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaActivityCreditsWebBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaActivityCreditsWebBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. The root is added by addView below, and
    // only when attachToParent is true, which then requires parent to be non-null.
    View root = inflater.inflate(R.layout.telnetia_activity_credits_web, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaActivityCreditsWebBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order: billing hint, buy button, refresh button, balance, status. id is
    // reassigned before each one. If the buy button is found but the refresh button is not, the
    // break leaves id as R.id.telnetia_btn_refresh_wallet, and the balance and status views are
    // never looked up.
    missingId: {
      id = R.id.telnetia_billing_hint;
      TextView telnetiaBillingHint = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaBillingHint == null) {
        break missingId;
      }

      id = R.id.telnetia_btn_buy_credits;
      Button telnetiaBtnBuyCredits = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaBtnBuyCredits == null) {
        break missingId;
      }

      id = R.id.telnetia_btn_refresh_wallet;
      Button telnetiaBtnRefreshWallet = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaBtnRefreshWallet == null) {
        break missingId;
      }

      id = R.id.telnetia_credits_balance;
      TextView telnetiaCreditsBalance = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaCreditsBalance == null) {
        break missingId;
      }

      id = R.id.telnetia_credits_status;
      TextView telnetiaCreditsStatus = ViewBindings.findChildViewById(rootView, id);
      if (telnetiaCreditsStatus == null) {
        break missingId;
      }

      // Reached only when all five lookups succeed. The ScrollView cast throws ClassCastException
      // for any other root type.
      return new TelnetiaActivityCreditsWebBinding((ScrollView) rootView, telnetiaBillingHint,
          telnetiaBtnBuyCredits, telnetiaBtnRefreshWallet, telnetiaCreditsBalance,
          telnetiaCreditsStatus);
    }
    // getResourceName turns the integer id into its readable resource name, so the message names
    // the missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
