/*
 * Binds the history layout: a LinearLayout root holding an empty-state text, a content frame, a
 * title and a recycler, each kept in a public final field. inflate() builds the tree and passes
 * its root to bind(), which looks up the four child views in a fixed order and stops at the first
 * one not found. historyRoot is not looked up but is the root itself, so it and getRoot() return
 * the same object.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView empty;

  @NonNull
  public final FrameLayout historyContent;

  @NonNull
  public final LinearLayout historyRoot;

  @NonNull
  public final TextView historyTitle;

  @NonNull
  public final RecyclerView recycler;

  private ActivityHistoryBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
      @NonNull FrameLayout historyContent, @NonNull LinearLayout historyRoot,
      @NonNull TextView historyTitle, @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.empty = empty;
    this.historyContent = historyContent;
    this.historyRoot = historyRoot;
    this.historyTitle = historyTitle;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // Each lookup keeps its ID in "id" so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.historyContent;
      FrameLayout historyContent = ViewBindings.findChildViewById(rootView, id);
      if (historyContent == null) {
        break missingId;
      }

      // No lookup for the root: findChildViewById searches the root's children, so the root's own
      // ID would not be found there. id keeps the previous value, which does no harm because
      // nothing can break out before id is set again.
      LinearLayout historyRoot = (LinearLayout) rootView;

      id = R.id.historyTitle;
      TextView historyTitle = ViewBindings.findChildViewById(rootView, id);
      if (historyTitle == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      return new ActivityHistoryBinding((LinearLayout) rootView, empty, historyContent,
          historyRoot, historyTitle, recycler);
    }
    // The first failed lookup ends the block, so if both empty and recycler are absent only the ID
    // of empty is named, in the form package:id/empty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
