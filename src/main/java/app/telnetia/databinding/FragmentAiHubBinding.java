/*
 * Binds the fragment_ai_hub layout, whose LinearLayout root holds four LinearLayout cards. The
 * inflate overloads build the hierarchy and hand the root to bind. Callers that already hold the
 * hierarchy call bind directly. bind looks up the cards in the order cardCoach, cardDeal,
 * cardFollowUp, cardSummary. It builds the binding only if all four are found; otherwise it throws
 * with the first missing card's resource name.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class FragmentAiHubBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout cardCoach;

  @NonNull
  public final LinearLayout cardDeal;

  @NonNull
  public final LinearLayout cardFollowUp;

  @NonNull
  public final LinearLayout cardSummary;

  /**
   * Private and only called from bind once all four cards are non-null.
   */
  private FragmentAiHubBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardCoach,
      @NonNull LinearLayout cardDeal, @NonNull LinearLayout cardFollowUp,
      @NonNull LinearLayout cardSummary) {
    this.rootView = rootView;
    this.cardCoach = cardCoach;
    this.cardDeal = cardDeal;
    this.cardFollowUp = cardFollowUp;
    this.cardSummary = cardSummary;
  }

  @NonNull
  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAiHubBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAiHubBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation; attachToParent only controls the addView below, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.fragment_ai_hub, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAiHubBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves this block with id still holding the card that was not found.
    missingId: {
      id = R.id.cardCoach;
      LinearLayout cardCoach = ViewBindings.findChildViewById(rootView, id);
      if (cardCoach == null) {
        break missingId;
      }

      // With cardCoach present and cardDeal absent, the break happens here with id set to
      // cardDeal, and cardFollowUp and cardSummary are never searched.
      id = R.id.cardDeal;
      LinearLayout cardDeal = ViewBindings.findChildViewById(rootView, id);
      if (cardDeal == null) {
        break missingId;
      }

      id = R.id.cardFollowUp;
      LinearLayout cardFollowUp = ViewBindings.findChildViewById(rootView, id);
      if (cardFollowUp == null) {
        break missingId;
      }

      id = R.id.cardSummary;
      LinearLayout cardSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardSummary == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout, even when every card was
      // found.
      return new FragmentAiHubBinding((LinearLayout) rootView, cardCoach, cardDeal, cardFollowUp,
          cardSummary);
    }
    // Produces text in package:type/entry form for the failing id, such as
    // app.telnetia:id/cardDeal.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
