/*
 * Binds the item_plan layout: a LinearLayout root with three TextViews for a plan's amount,
 * credits and label. Both inflate overloads finish in bind, which finds the three children in
 * order and builds the instance only when all exist. Otherwise it throws, naming the first missing
 * id.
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

public final class ItemPlanBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ipAmount;

  @NonNull
  public final TextView ipCredits;

  @NonNull
  public final TextView ipLabel;

  private ItemPlanBinding(@NonNull LinearLayout rootView, @NonNull TextView ipAmount,
      @NonNull TextView ipCredits, @NonNull TextView ipLabel) {
    this.rootView = rootView;
    this.ipAmount = ipAmount;
    this.ipCredits = ipCredits;
    this.ipLabel = ipLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlanBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the inflated root, not the parent, reaches bind. Attaching is done
    // by hand, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.item_plan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlanBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ip_amount;
      // Only views below rootView are searched, and a miss returns null.
      TextView ipAmount = ViewBindings.findChildViewById(rootView, id);
      if (ipAmount == null) {
        break missingId;
      }

      id = R.id.ip_credits;
      TextView ipCredits = ViewBindings.findChildViewById(rootView, id);
      if (ipCredits == null) {
        break missingId;
      }

      id = R.id.ip_label;
      TextView ipLabel = ViewBindings.findChildViewById(rootView, id);
      if (ipLabel == null) {
        break missingId;
      }

      // This cast requires the root of item_plan to be a LinearLayout.
      return new ItemPlanBinding((LinearLayout) rootView, ipAmount, ipCredits, ipLabel);
    }
    // Because of the break, id is the first lookup that failed. If ip_amount is missing,
    // ip_credits and ip_label are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
