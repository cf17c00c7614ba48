/*
 * Gives typed access to a layout with a ConstraintLayout root, a BottomNavigationView and a
 * FrameLayout. Both inflate overloads inflate R.layout.v2_activity_main and pass the root to bind.
 * bind looks up the two children in turn and throws naming the first that is absent. Unlike the
 * ScrollView-rooted bindings, there is no separate root field; the root is reachable only through
 * getRoot.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class V2ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView v2BottomNav;

  @NonNull
  public final FrameLayout v2NavHost;

  private V2ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView v2BottomNav, @NonNull FrameLayout v2NavHost) {
    this.rootView = rootView;
    this.v2BottomNav = v2BottomNav;
    this.v2NavHost = v2NavHost;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching sets layout params for it; attachToParent true
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.v2_activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // The bottom navigation view is checked before the frame, so if both are missing the message
    // names v2_bottom_nav.
    missingId: {
      id = R.id.v2_bottom_nav;
      BottomNavigationView v2BottomNav = ViewBindings.findChildViewById(rootView, id);
      if (v2BottomNav == null) {
        break missingId;
      }

      id = R.id.v2_nav_host;
      FrameLayout v2NavHost = ViewBindings.findChildViewById(rootView, id);
      if (v2NavHost == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups succeed; a root that is not a
      // ConstraintLayout throws ClassCastException at this point.
      return new V2ActivityMainBinding((ConstraintLayout) rootView, v2BottomNav, v2NavHost);
    }
    // Reached only by a break, with id still holding the id of the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
