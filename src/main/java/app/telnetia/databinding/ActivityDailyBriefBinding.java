/*
 * Binds the activity_daily_brief layout, rooted in a ScrollView, to four typed child views.
 * inflate creates the tree and passes its root to bind, which resolves each view below that root
 * by id and builds the binding only if all four are found; otherwise it throws naming the first
 * missing id.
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

public final class ActivityDailyBriefBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ScrollView; it is never looked up by id, only cast from the view bind
   * receives.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView briefBtnEnter;

  /**
   * Only this container is bound, so its contents are reached through it rather than through
   * fields.
   */
  @NonNull
  public final LinearLayout briefContainer;

  @NonNull
  public final TextView briefGreeting;

  @NonNull
  public final TextView briefSubtitle;

  private ActivityDailyBriefBinding(@NonNull ScrollView rootView,
      @NonNull TextView briefBtnEnter, @NonNull LinearLayout briefContainer,
      @NonNull TextView briefGreeting, @NonNull TextView briefSubtitle) {
    this.rootView = rootView;
    this.briefBtnEnter = briefBtnEnter;
    this.briefContainer = briefContainer;
    this.briefGreeting = briefGreeting;
    this.briefSubtitle = briefSubtitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDailyBriefBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDailyBriefBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the returned view the layout root; when attachToParent is true the parent, which
    // must then be non-null, receives it by hand.
    View root = inflater.inflate(R.layout.activity_daily_brief, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDailyBriefBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error below.
    int id;
    // Lookups run briefBtnEnter, briefContainer, briefGreeting, briefSubtitle; the first null
    // stops the chain.
    missingId: {
      id = R.id.briefBtnEnter;
      TextView briefBtnEnter = ViewBindings.findChildViewById(rootView, id);
      if (briefBtnEnter == null) {
        break missingId;
      }

      id = R.id.briefContainer;
      LinearLayout briefContainer = ViewBindings.findChildViewById(rootView, id);
      if (briefContainer == null) {
        break missingId;
      }

      id = R.id.briefGreeting;
      TextView briefGreeting = ViewBindings.findChildViewById(rootView, id);
      if (briefGreeting == null) {
        break missingId;
      }

      id = R.id.briefSubtitle;
      TextView briefSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (briefSubtitle == null) {
        break missingId;
      }

      // Casting a root that is not a ScrollView throws ClassCastException, after all four lookups
      // succeed.
      return new ActivityDailyBriefBinding((ScrollView) rootView, briefBtnEnter, briefContainer,
          briefGreeting, briefSubtitle);
    }
    // With the greeting missing, the resource name makes the message end in id/briefGreeting
    // rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
