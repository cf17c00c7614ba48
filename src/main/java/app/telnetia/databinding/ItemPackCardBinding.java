/*
 * Binds the item_pack_card layout: a LinearLayout root holding six TextViews for a pack's bonus,
 * credits, description, featured label, name and price. The inflate overloads inflate the layout
 * and hand its root to bind, and bind can also take a root inflated elsewhere, for example by a
 * list adapter. bind fetches the six children in order and constructs the binding only once all
 * are present. A missing child ends the search with an exception naming that id.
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

public final class ItemPackCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView pcBonus;

  @NonNull
  public final TextView pcCredits;

  @NonNull
  public final TextView pcDesc;

  @NonNull
  public final TextView pcFeatured;

  @NonNull
  public final TextView pcName;

  @NonNull
  public final TextView pcPrice;

  private ItemPackCardBinding(@NonNull LinearLayout rootView, @NonNull TextView pcBonus,
      @NonNull TextView pcCredits, @NonNull TextView pcDesc, @NonNull TextView pcFeatured,
      @NonNull TextView pcName, @NonNull TextView pcPrice) {
    this.rootView = rootView;
    this.pcBonus = pcBonus;
    this.pcCredits = pcCredits;
    this.pcDesc = pcDesc;
    this.pcFeatured = pcFeatured;
    this.pcName = pcName;
    this.pcPrice = pcPrice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPackCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPackCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is needed because LayoutInflater returns the parent when attachToRoot is true, which
    // would make bind search the parent. The manual addView below requires parent to be non-null.
    View root = inflater.inflate(R.layout.item_pack_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPackCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.pc_bonus;
      // The search covers rootView's descendants, not rootView, and gives null when the id is
      // absent.
      TextView pcBonus = ViewBindings.findChildViewById(rootView, id);
      if (pcBonus == null) {
        break missingId;
      }

      id = R.id.pc_credits;
      TextView pcCredits = ViewBindings.findChildViewById(rootView, id);
      if (pcCredits == null) {
        break missingId;
      }

      id = R.id.pc_desc;
      TextView pcDesc = ViewBindings.findChildViewById(rootView, id);
      if (pcDesc == null) {
        break missingId;
      }

      id = R.id.pc_featured;
      TextView pcFeatured = ViewBindings.findChildViewById(rootView, id);
      if (pcFeatured == null) {
        break missingId;
      }

      id = R.id.pc_name;
      TextView pcName = ViewBindings.findChildViewById(rootView, id);
      if (pcName == null) {
        break missingId;
      }

      id = R.id.pc_price;
      TextView pcPrice = ViewBindings.findChildViewById(rootView, id);
      if (pcPrice == null) {
        break missingId;
      }

      // The layout root must be a LinearLayout for this cast to succeed.
      return new ItemPackCardBinding((LinearLayout) rootView, pcBonus, pcCredits, pcDesc,
          pcFeatured, pcName, pcPrice);
    }
    // id names the lookup that broke out. If pc_desc is missing, the message names pc_desc, and
    // pc_featured, pc_name and pc_price go unchecked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
