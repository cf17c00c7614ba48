/*
 * Binds the item_search_result layout: a LinearLayout root holding TextViews for a result's
 * metadata, snippet and title. Each inflate overload inflates the layout and calls bind, which can
 * also bind a root built elsewhere. bind looks up the three children in order and creates the
 * binding only after all succeed. The first missing one raises an exception that names its id.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ItemSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView resultMeta;

  @NonNull
  public final TextView resultSnippet;

  @NonNull
  public final TextView resultTitle;

  private ItemSearchResultBinding(@NonNull LinearLayout rootView, @NonNull TextView resultMeta,
      @NonNull TextView resultSnippet, @NonNull TextView resultTitle) {
    this.rootView = rootView;
    this.resultMeta = resultMeta;
    this.resultSnippet = resultSnippet;
    this.resultTitle = resultTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false makes LayoutInflater return the inflated root rather than the parent, which is what
    // bind needs. Manual attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.item_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSearchResultBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.resultMeta;
      // findChildViewById does not test rootView itself. It returns null when no descendant has
      // the id.
      TextView resultMeta = ViewBindings.findChildViewById(rootView, id);
      if (resultMeta == null) {
        break missingId;
      }

      id = R.id.resultSnippet;
      TextView resultSnippet = ViewBindings.findChildViewById(rootView, id);
      if (resultSnippet == null) {
        break missingId;
      }

      id = R.id.resultTitle;
      TextView resultTitle = ViewBindings.findChildViewById(rootView, id);
      if (resultTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ItemSearchResultBinding((LinearLayout) rootView, resultMeta, resultSnippet,
          resultTitle);
    }
    // id is left at the lookup that broke out. If resultMeta is absent, the message names it and
    // the snippet and title lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
