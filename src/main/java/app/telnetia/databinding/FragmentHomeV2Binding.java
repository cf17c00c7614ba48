/*
 * Binds the fragment_home_v2 layout to typed fields: a LinearLayout root holding record and upload
 * rows and a quote card with its text and author views. Both inflate overloads end in bind, and
 * bind can also be called on a root that was inflated elsewhere. bind looks up all five required
 * children in a fixed order and builds the object only when every one is found; otherwise it
 * throws, naming the first id it could not find.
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

public final class FragmentHomeV2Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout btnRecord;

  @NonNull
  public final LinearLayout btnUpload;

  @NonNull
  public final TextView quoteAuthor;

  @NonNull
  public final LinearLayout quoteCard;

  @NonNull
  public final TextView quoteText;

  private FragmentHomeV2Binding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnRecord,
      @NonNull LinearLayout btnUpload, @NonNull TextView quoteAuthor,
      @NonNull LinearLayout quoteCard, @NonNull TextView quoteText) {
    this.rootView = rootView;
    this.btnRecord = btnRecord;
    this.btnUpload = btnUpload;
    this.quoteAuthor = quoteAuthor;
    this.quoteCard = quoteCard;
    this.quoteText = quoteText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHomeV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because, with true, LayoutInflater returns the parent instead of
    // the layout root, and bind would then search the wrong tree. Attaching is done by hand below.
    // When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fragment_home_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeV2Binding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnRecord;
      // findChildViewById searches the descendants of rootView but not rootView itself, and
      // returns null when nothing matches.
      LinearLayout btnRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnRecord == null) {
        break missingId;
      }

      id = R.id.btnUpload;
      LinearLayout btnUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnUpload == null) {
        break missingId;
      }

      id = R.id.quoteAuthor;
      TextView quoteAuthor = ViewBindings.findChildViewById(rootView, id);
      if (quoteAuthor == null) {
        break missingId;
      }

      id = R.id.quoteCard;
      LinearLayout quoteCard = ViewBindings.findChildViewById(rootView, id);
      if (quoteCard == null) {
        break missingId;
      }

      id = R.id.quoteText;
      TextView quoteText = ViewBindings.findChildViewById(rootView, id);
      if (quoteText == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new FragmentHomeV2Binding((LinearLayout) rootView, btnRecord, btnUpload, quoteAuthor,
          quoteCard, quoteText);
    }
    // This is reached only through a break, so id still holds the lookup that failed. If btnUpload
    // is absent, the message names btnUpload and the three later ids are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
