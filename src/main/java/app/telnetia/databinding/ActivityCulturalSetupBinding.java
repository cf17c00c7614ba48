/*
 * Binds the activity_cultural_setup layout, whose root is a ScrollView, to five typed child views.
 * inflate creates the tree and passes its root to bind, which finds each view below the root by
 * id; the first absent one ends the search with a NullPointerException naming that id, so no
 * binding is built.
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

public final class ActivityCulturalSetupBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so getRoot returns the scrolling container itself and callers need no
   * cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Declared as TextView; the layout may place a TextView or any subclass under this id and the
   * lookup still succeeds.
   */
  @NonNull
  public final TextView cultBtnNext;

  /**
   * Only the container is bound; its children have no fields of their own here.
   */
  @NonNull
  public final LinearLayout cultStepContainer;

  @NonNull
  public final TextView cultStepCounter;

  @NonNull
  public final TextView cultSubtitle;

  @NonNull
  public final TextView cultTitle;

  private ActivityCulturalSetupBinding(@NonNull ScrollView rootView,
      @NonNull TextView cultBtnNext, @NonNull LinearLayout cultStepContainer,
      @NonNull TextView cultStepCounter, @NonNull TextView cultSubtitle,
      @NonNull TextView cultTitle) {
    this.rootView = rootView;
    this.cultBtnNext = cultBtnNext;
    this.cultStepContainer = cultStepContainer;
    this.cultStepCounter = cultStepCounter;
    this.cultSubtitle = cultSubtitle;
    this.cultTitle = cultTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCulturalSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false leaves the root unattached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCulturalSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_cultural_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCulturalSetupBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error below.
    int id;
    // The order cultBtnNext, cultStepContainer, cultStepCounter, cultSubtitle, cultTitle decides
    // which id is reported when several are missing.
    missingId: {
      id = R.id.cultBtnNext;
      TextView cultBtnNext = ViewBindings.findChildViewById(rootView, id);
      if (cultBtnNext == null) {
        break missingId;
      }

      id = R.id.cultStepContainer;
      LinearLayout cultStepContainer = ViewBindings.findChildViewById(rootView, id);
      if (cultStepContainer == null) {
        break missingId;
      }

      id = R.id.cultStepCounter;
      TextView cultStepCounter = ViewBindings.findChildViewById(rootView, id);
      if (cultStepCounter == null) {
        break missingId;
      }

      id = R.id.cultSubtitle;
      TextView cultSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (cultSubtitle == null) {
        break missingId;
      }

      id = R.id.cultTitle;
      TextView cultTitle = ViewBindings.findChildViewById(rootView, id);
      if (cultTitle == null) {
        break missingId;
      }

      // A root that is not a ScrollView throws ClassCastException here, after all five lookups
      // pass.
      return new ActivityCulturalSetupBinding((ScrollView) rootView, cultBtnNext, cultStepContainer,
          cultStepCounter, cultSubtitle, cultTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
