/*
 * Gives typed access to the fragment_home layout: a greeting TextView, a RecyclerView named feed
 * and a TextView named empty, all under a ConstraintLayout root. inflate builds the hierarchy and
 * passes its root to bind. bind resolves the children in the order empty, feed, greeting. It
 * either returns a binding with all three set or throws with the name of the first id it could not
 * find.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView feed;

  @NonNull
  public final TextView greeting;

  private FragmentHomeBinding(@NonNull ConstraintLayout rootView, @NonNull TextView empty,
      @NonNull RecyclerView feed, @NonNull TextView greeting) {
    this.rootView = rootView;
    this.empty = empty;
    this.feed = feed;
    this.greeting = greeting;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the root is added to parent afterwards only
    // when requested, and parent must then be non-null.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the most recent lookup, so a break out of this block carries the id that
    // failed.
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.feed;
      // A view with id feed that is not a RecyclerView throws ClassCastException here rather than
      // being reported as missing.
      RecyclerView feed = ViewBindings.findChildViewById(rootView, id);
      if (feed == null) {
        break missingId;
      }

      id = R.id.greeting;
      TextView greeting = ViewBindings.findChildViewById(rootView, id);
      if (greeting == null) {
        break missingId;
      }

      // Casting to ConstraintLayout requires that root type; any other root throws after the
      // lookups succeed.
      return new FragmentHomeBinding((ConstraintLayout) rootView, empty, feed, greeting);
    }
    // Only the first failing id is reported; a layout lacking feed and greeting names feed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
