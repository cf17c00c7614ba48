/*
 * Binds the item_predictive_card layout: a CardView root containing an accent bar view and title
 * and body TextViews. The inflate overloads produce the view and pass it to bind. bind resolves
 * the three children in order and creates the binding only when all are found. Otherwise it throws
 * with the first missing id's name.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ItemPredictiveCardBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final View accentBar;

  @NonNull
  public final TextView body;

  @NonNull
  public final TextView title;

  private ItemPredictiveCardBinding(@NonNull CardView rootView, @NonNull View accentBar,
      @NonNull TextView body, @NonNull TextView title) {
    this.rootView = rootView;
    this.accentBar = accentBar;
    this.body = body;
    this.title = title;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPredictiveCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPredictiveCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true, LayoutInflater would return the parent rather than the card, so
    // false is passed and the card is attached by hand. That path needs a non-null parent.
    View root = inflater.inflate(R.layout.item_predictive_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPredictiveCardBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.accentBar;
      // accentBar is typed as plain View, so any widget carrying this id satisfies the lookup. The
      // search covers only descendants of rootView.
      View accentBar = ViewBindings.findChildViewById(rootView, id);
      if (accentBar == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root here is cast to CardView, so the layout root must be a CardView.
      return new ItemPredictiveCardBinding((CardView) rootView, accentBar, body, title);
    }
    // id holds the lookup that failed. If body is missing, title is never searched and the message
    // names body.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
