/*
 * Binds the telnetia_quick_tile layout, whose root is a MaterialCardView, to three TextViews for
 * an icon, a subtitle and a title. Both inflate overloads delegate to bind. bind looks up the
 * three children by id in the order icon, subtitle, title, and throws on the first one it cannot
 * find. Callers get a binding only when all three exist.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

import com.google.android.material.card.MaterialCardView;

public final class TelnetiaQuickTileBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tileIcon;

  @NonNull
  public final TextView tileSub;

  @NonNull
  public final TextView tileTitle;

  private TelnetiaQuickTileBinding(@NonNull MaterialCardView rootView, @NonNull TextView tileIcon,
      @NonNull TextView tileSub, @NonNull TextView tileTitle) {
    this.rootView = rootView;
    this.tileIcon = tileIcon;
    this.tileSub = tileSub;
    this.tileTitle = tileTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TelnetiaQuickTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelnetiaQuickTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The card is inflated with parent for layout params but not attached. The addView below
    // attaches it when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.telnetia_quick_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelnetiaQuickTileBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out with id still holding that view's id. With the icon and
    // subtitle present and the title missing, the message names R.id.tile_title.
    missingId: {
      id = R.id.tile_icon;
      TextView tileIcon = ViewBindings.findChildViewById(rootView, id);
      if (tileIcon == null) {
        break missingId;
      }

      id = R.id.tile_sub;
      TextView tileSub = ViewBindings.findChildViewById(rootView, id);
      if (tileSub == null) {
        break missingId;
      }

      id = R.id.tile_title;
      TextView tileTitle = ViewBindings.findChildViewById(rootView, id);
      if (tileTitle == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView without a check, so a layout with a different root
      // type throws ClassCastException.
      return new TelnetiaQuickTileBinding((MaterialCardView) rootView, tileIcon, tileSub, tileTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
