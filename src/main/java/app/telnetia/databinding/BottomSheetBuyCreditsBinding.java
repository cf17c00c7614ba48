/*
 * Gives typed access to the bottom_sheet_buy_credits layout: a TextView and a LinearLayout list
 * under a NestedScrollView root. inflate creates the layout and passes its root to bind. bind
 * finds bc_loading, then bc_packs_list. It throws with the first missing id's name, so a returned
 * binding always holds both views.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class BottomSheetBuyCreditsBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView bcLoading;

  @NonNull
  public final LinearLayout bcPacksList;

  private BottomSheetBuyCreditsBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView bcLoading, @NonNull LinearLayout bcPacksList) {
    this.rootView = rootView;
    this.bcLoading = bcLoading;
    this.bcPacksList = bcPacksList;
  }

  @NonNull
  @Override
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetBuyCreditsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomSheetBuyCreditsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters; the root is added to it below when
    // attachToParent is true, and parent must then be non-null.
    View root = inflater.inflate(R.layout.bottom_sheet_buy_credits, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetBuyCreditsBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search so the code after this block can name the missing view.
    missingId: {
      id = R.id.bc_loading;
      TextView bcLoading = ViewBindings.findChildViewById(rootView, id);
      if (bcLoading == null) {
        break missingId;
      }

      id = R.id.bc_packs_list;
      // A view with this id that is not a LinearLayout throws ClassCastException on this
      // assignment instead of taking the missing-view path.
      LinearLayout bcPacksList = ViewBindings.findChildViewById(rootView, id);
      if (bcPacksList == null) {
        break missingId;
      }

      // Requires a NestedScrollView root; the cast runs only after both children were found.
      return new BottomSheetBuyCreditsBinding((NestedScrollView) rootView, bcLoading, bcPacksList);
    }
    // If both children are absent, only bc_loading is named because it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
