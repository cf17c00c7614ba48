/*
 * Binds the item_folder layout, whose LinearLayout root also serves as the itemRoot field, with a
 * checkbox, icon, remove control, subtitle and title inside it. The inflate overloads produce the
 * view and pass it to bind, which looks up the five children by id in a fixed order. An instance
 * is built only if all five are found. Otherwise bind throws with the name of the first absent id.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ItemFolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox itemCheck;

  @NonNull
  public final TextView itemIcon;

  @NonNull
  public final TextView itemRemove;

  @NonNull
  public final LinearLayout itemRoot;

  @NonNull
  public final TextView itemSubtitle;

  @NonNull
  public final TextView itemTitle;

  private ItemFolderBinding(@NonNull LinearLayout rootView, @NonNull CheckBox itemCheck,
      @NonNull TextView itemIcon, @NonNull TextView itemRemove, @NonNull LinearLayout itemRoot,
      @NonNull TextView itemSubtitle, @NonNull TextView itemTitle) {
    this.rootView = rootView;
    this.itemCheck = itemCheck;
    this.itemIcon = itemIcon;
    this.itemRemove = itemRemove;
    this.itemRoot = itemRoot;
    this.itemSubtitle = itemSubtitle;
    this.itemTitle = itemTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the layout's own root, not the parent, comes back for bind.
    // Attaching happens below, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.item_check;
      // findChildViewById does not match rootView itself, only views below it, and returns null on
      // a miss.
      CheckBox itemCheck = ViewBindings.findChildViewById(rootView, id);
      if (itemCheck == null) {
        break missingId;
      }

      id = R.id.item_icon;
      TextView itemIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemIcon == null) {
        break missingId;
      }

      id = R.id.item_remove;
      TextView itemRemove = ViewBindings.findChildViewById(rootView, id);
      if (itemRemove == null) {
        break missingId;
      }

      // itemRoot is taken by casting rather than by lookup, because findChildViewById never
      // matches the root it searches from. This step cannot fail, so id keeps its previous value
      // here.
      LinearLayout itemRoot = (LinearLayout) rootView;

      id = R.id.item_subtitle;
      TextView itemSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (itemSubtitle == null) {
        break missingId;
      }

      id = R.id.item_title;
      TextView itemTitle = ViewBindings.findChildViewById(rootView, id);
      if (itemTitle == null) {
        break missingId;
      }

      // rootView and itemRoot are the same object here.
      return new ItemFolderBinding((LinearLayout) rootView, itemCheck, itemIcon, itemRemove,
          itemRoot, itemSubtitle, itemTitle);
    }
    // The break leaves id at the failed lookup. For example, if item_remove is absent, the message
    // names it, and the subtitle and title are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
