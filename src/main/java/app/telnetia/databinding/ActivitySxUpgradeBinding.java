/*
 * Maps the activity_sx_upgrade layout onto typed fields: a back TextView, a hero block and four
 * pack LinearLayouts under a ScrollView root. inflate creates the hierarchy and delegates to bind.
 * bind checks the six children in a fixed order and builds the binding only when all are present.
 * A missing child ends the lookup with a NullPointerException carrying that child's resource name,
 * so no partial binding is ever returned.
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

public final class ActivitySxUpgradeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView sxUpgBack;

  @NonNull
  public final LinearLayout sxUpgHero;

  @NonNull
  public final LinearLayout sxUpgPack1;

  @NonNull
  public final LinearLayout sxUpgPack2;

  @NonNull
  public final LinearLayout sxUpgPack3;

  @NonNull
  public final LinearLayout sxUpgPack4;

  private ActivitySxUpgradeBinding(@NonNull ScrollView rootView, @NonNull TextView sxUpgBack,
      @NonNull LinearLayout sxUpgHero, @NonNull LinearLayout sxUpgPack1,
      @NonNull LinearLayout sxUpgPack2, @NonNull LinearLayout sxUpgPack3,
      @NonNull LinearLayout sxUpgPack4) {
    this.rootView = rootView;
    this.sxUpgBack = sxUpgBack;
    this.sxUpgHero = sxUpgHero;
    this.sxUpgPack1 = sxUpgPack1;
    this.sxUpgPack2 = sxUpgPack2;
    this.sxUpgPack3 = sxUpgPack3;
    this.sxUpgPack4 = sxUpgPack4;
  }

  @NonNull
  @Override
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySxUpgradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySxUpgradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; attachToParent only decides whether the root is added to
    // parent afterwards, and true requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_sx_upgrade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySxUpgradeBinding bind(@NonNull View rootView) {
    int id;
    // Every break below leaves this block with id set to the lookup that just failed, skipping the
    // constructor call.
    missingId: {
      id = R.id.sxUpgBack;
      TextView sxUpgBack = ViewBindings.findChildViewById(rootView, id);
      if (sxUpgBack == null) {
        break missingId;
      }

      id = R.id.sxUpgHero;
      // findChildViewById returns whatever type the target variable asks for, so a view with this
      // id that is not a LinearLayout fails with ClassCastException here rather than breaking out.
      LinearLayout sxUpgHero = ViewBindings.findChildViewById(rootView, id);
      if (sxUpgHero == null) {
        break missingId;
      }

      // The packs are checked 1 to 4; if pack 3 is absent, packs 1 and 2 are found, id is left at
      // sxUpgPack3, and that name is reported even if pack 4 is missing too.
      id = R.id.sxUpgPack1;
      LinearLayout sxUpgPack1 = ViewBindings.findChildViewById(rootView, id);
      if (sxUpgPack1 == null) {
        break missingId;
      }

      id = R.id.sxUpgPack2;
      LinearLayout sxUpgPack2 = ViewBindings.findChildViewById(rootView, id);
      if (sxUpgPack2 == null) {
        break missingId;
      }

      id = R.id.sxUpgPack3;
      LinearLayout sxUpgPack3 = ViewBindings.findChildViewById(rootView, id);
      if (sxUpgPack3 == null) {
        break missingId;
      }

      id = R.id.sxUpgPack4;
      LinearLayout sxUpgPack4 = ViewBindings.findChildViewById(rootView, id);
      if (sxUpgPack4 == null) {
        break missingId;
      }

      // The root must be a ScrollView or this cast throws after all children were found.
      return new ActivitySxUpgradeBinding((ScrollView) rootView, sxUpgBack, sxUpgHero, sxUpgPack1,
          sxUpgPack2, sxUpgPack3, sxUpgPack4);
    }
    // Converts the failing id into its package:type/entry text for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
