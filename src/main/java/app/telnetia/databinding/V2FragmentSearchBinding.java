/*
 * Wraps the search screen layout. The inflate methods build the view tree from
 * R.layout.v2_fragment_search and hand its root to bind. bind looks up four required child views
 * by id and stores them, with the root, in final fields that callers read directly. Binding fails
 * with a NullPointerException naming the first id that is not found, so the layout must contain
 * all four ids and must have a ScrollView as its root.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class V2FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout v2CardFilters;

  @NonNull
  public final LinearLayout v2CardSearchTopics;

  @NonNull
  public final ScrollView v2Root;

  @NonNull
  public final EditText v2SearchInput;

  @NonNull
  public final LinearLayout v2SearchResults;

  /**
   * Private, so instances come only from bind, which has already null-checked every view before
   * calling this.
   */
  private V2FragmentSearchBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout v2CardFilters, @NonNull LinearLayout v2CardSearchTopics,
      @NonNull ScrollView v2Root, @NonNull EditText v2SearchInput,
      @NonNull LinearLayout v2SearchResults) {
    this.rootView = rootView;
    this.v2CardFilters = v2CardFilters;
    this.v2CardSearchTopics = v2CardSearchTopics;
    this.v2Root = v2Root;
    this.v2SearchInput = v2SearchInput;
    this.v2SearchResults = v2SearchResults;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater take the root's layout parameters from it, while false
    // defers attaching; the root is added by hand below, so bind always receives the root itself.
    View root = inflater.inflate(R.layout.v2_fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2FragmentSearchBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.v2_card_filters;
      LinearLayout v2CardFilters = ViewBindings.findChildViewById(rootView, id);
      if (v2CardFilters == null) {
        break missingId;
      }

      id = R.id.v2_card_search_topics;
      LinearLayout v2CardSearchTopics = ViewBindings.findChildViewById(rootView, id);
      if (v2CardSearchTopics == null) {
        break missingId;
      }

      // v2Root is the root view itself, not a child, so it needs no lookup or null check; the cast
      // throws ClassCastException if the layout root is not a ScrollView.
      ScrollView v2Root = (ScrollView) rootView;

      id = R.id.v2_search_input;
      EditText v2SearchInput = ViewBindings.findChildViewById(rootView, id);
      if (v2SearchInput == null) {
        break missingId;
      }

      id = R.id.v2_search_results;
      LinearLayout v2SearchResults = ViewBindings.findChildViewById(rootView, id);
      if (v2SearchResults == null) {
        break missingId;
      }

      return new V2FragmentSearchBinding((ScrollView) rootView, v2CardFilters, v2CardSearchTopics,
          v2Root, v2SearchInput, v2SearchResults);
    }
    // getResourceName gives the full package:type/entry form. For example, a layout lacking
    // v2_search_input fails on that id even though both cards were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
