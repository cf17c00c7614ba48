/*
 * Binds the telnetia_view_credit_chip layout, whose root is a single TextView. No child lookup
 * happens. Both inflate overloads hand the root to bind, which rejects null, casts the root to
 * TextView and stores it.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.telnetia.R;

/**
 * getRoot() and telnetiaCreditChipValue return one and the same TextView, so setting text through
 * either changes the chip.
 */
public final class TelnetiaViewCreditChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView telnetiaCreditChipValue;

  private TelnetiaViewCreditChipBinding(@NonNull TextView rootView,
      @NonNull TextView telnetiaCreditChipValue) {
    this.rootView = rootView;
    this.telnetiaCreditChipValue = telnetiaCreditChipValue;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaViewCreditChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaViewCreditChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root gets layout params from parent without being attached. The addView below attaches
    // it only when attachToParent is true, and that requires parent to be non-null.
    View root = inflater.inflate(R.layout.telnetia_view_credit_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaViewCreditChipBinding bind(@NonNull View rootView) {
    // There is no id lookup to fail, so this check is the only guard against a null root. It
    // throws with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view is itself the credit value text.
    TextView telnetiaCreditChipValue = (TextView) rootView;

    // Because the value view is the root, a layout whose root is not a TextView fails the cast
    // above with ClassCastException rather than with a missing-view error.
    return new TelnetiaViewCreditChipBinding(telnetiaCreditChipValue, telnetiaCreditChipValue);
  }
}
