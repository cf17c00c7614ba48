/*
 * Gives typed access to a layout with a ScrollView root and three LinearLayout children. Either
 * inflate overload inflates R.layout.v2_activity_followup and calls bind. bind resolves v2_card1,
 * v2_card2 and v2_card3 in that order and throws on the first that is missing. The root is exposed
 * both through getRoot and through the v2Root field.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class V2ActivityFollowupBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout v2Card1;

  @NonNull
  public final LinearLayout v2Card2;

  @NonNull
  public final LinearLayout v2Card3;

  @NonNull
  public final ScrollView v2Root;

  private V2ActivityFollowupBinding(@NonNull ScrollView rootView, @NonNull LinearLayout v2Card1,
      @NonNull LinearLayout v2Card2, @NonNull LinearLayout v2Card3, @NonNull ScrollView v2Root) {
    this.rootView = rootView;
    this.v2Card1 = v2Card1;
    this.v2Card2 = v2Card2;
    this.v2Card3 = v2Card3;
    this.v2Root = v2Root;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityFollowupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityFollowupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens in the next step, and only when
    // attachToParent is true and parent is non-null.
    View root = inflater.inflate(R.layout.v2_activity_followup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityFollowupBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each search, so a break carries the id of the card that was not
    // found.
    missingId: {
      id = R.id.v2_card1;
      LinearLayout v2Card1 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card1 == null) {
        break missingId;
      }

      id = R.id.v2_card2;
      LinearLayout v2Card2 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card2 == null) {
        break missingId;
      }

      id = R.id.v2_card3;
      LinearLayout v2Card3 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card3 == null) {
        break missingId;
      }

      // The cast runs only after all three cards are found, so a non-ScrollView root with a
      // missing card reports the missing card first.
      ScrollView v2Root = (ScrollView) rootView;

      return new V2ActivityFollowupBinding((ScrollView) rootView, v2Card1, v2Card2, v2Card3, v2Root);
    }
    // If v2_card2 is absent, id is R.id.v2_card2 here and the message ends with that id's full
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
