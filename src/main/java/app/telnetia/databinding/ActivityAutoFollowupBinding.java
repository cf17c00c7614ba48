/*
 * Collects the views of the activity_auto_followup layout into one object with a typed field for
 * each, rooted at a ConstraintLayout. An inflate call builds the tree and passes it to bind; bind
 * looks the views up in a fixed order, records each id as it goes, and either constructs the
 * binding or throws naming the view it could not find. Callers reach every view through the
 * returned instance's fields and use getRoot as the content of the screen.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;
import app.telnetia.ui.components.SuccessBannerView;

public final class ActivityAutoFollowupBinding implements ViewBinding {
  /**
   * The top of the inflated tree, the same object as the public root field.
   */
  private final ConstraintLayout rootView;

  public final ImageButton btnBack;

  public final TextView btnCopy;

  public final TextView btnSend;

  public final TextView charCount;

  public final EditText draftBody;

  public final LinearLayout draftCard;

  public final ConstraintLayout root;

  public final TextView subtitle;

  public final SuccessBannerView successBanner;

  public final TextView tabEmail;

  public final TextView tabNote;

  public final LinearLayout tabRow;

  public final TextView tabWhatsapp;

  public final LinearLayout toolbar;

  /**
   * Private; bind calls it only after each of its lookups returned non-null.
   */
  private ActivityAutoFollowupBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnCopy, @NonNull TextView btnSend,
      @NonNull TextView charCount, @NonNull EditText draftBody, @NonNull LinearLayout draftCard,
      @NonNull ConstraintLayout root, @NonNull TextView subtitle,
      @NonNull SuccessBannerView successBanner, @NonNull TextView tabEmail,
      @NonNull TextView tabNote, @NonNull LinearLayout tabRow, @NonNull TextView tabWhatsapp,
      @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCopy = btnCopy;
    this.btnSend = btnSend;
    this.charCount = charCount;
    this.draftBody = draftBody;
    this.draftCard = draftCard;
    this.root = root;
    this.subtitle = subtitle;
    this.successBanner = successBanner;
    this.tabEmail = tabEmail;
    this.tabNote = tabNote;
    this.tabRow = tabRow;
    this.tabWhatsapp = tabWhatsapp;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAutoFollowupBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so no container is involved and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAutoFollowupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, whatever attachToParent says, so the return value is always the
    // layout's top view; a non-null parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_auto_followup, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAutoFollowupBinding bind(@NonNull View rootView) {
    // Tracks which id is being looked up; after a break it names the view that was null. A missing
    // successBanner, for instance, passes seven lookups, breaks on the eighth, and reports
    // successBanner.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      TextView btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnSend;
      TextView btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.charCount;
      TextView charCount = ViewBindings.findChildViewById(rootView, id);
      if (charCount == null) {
        break missingId;
      }

      id = R.id.draftBody;
      // The generic lookup's result is cast to the assigned type, so a draftBody that exists but
      // is not an EditText throws ClassCastException rather than breaking out.
      EditText draftBody = ViewBindings.findChildViewById(rootView, id);
      if (draftBody == null) {
        break missingId;
      }

      id = R.id.draftCard;
      LinearLayout draftCard = ViewBindings.findChildViewById(rootView, id);
      if (draftCard == null) {
        break missingId;
      }

      // The top view is cast rather than found by id; this cast runs after six lookups and before
      // the remaining seven.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.successBanner;
      SuccessBannerView successBanner = ViewBindings.findChildViewById(rootView, id);
      if (successBanner == null) {
        break missingId;
      }

      id = R.id.tabEmail;
      TextView tabEmail = ViewBindings.findChildViewById(rootView, id);
      if (tabEmail == null) {
        break missingId;
      }

      id = R.id.tabNote;
      TextView tabNote = ViewBindings.findChildViewById(rootView, id);
      if (tabNote == null) {
        break missingId;
      }

      id = R.id.tabRow;
      LinearLayout tabRow = ViewBindings.findChildViewById(rootView, id);
      if (tabRow == null) {
        break missingId;
      }

      id = R.id.tabWhatsapp;
      TextView tabWhatsapp = ViewBindings.findChildViewById(rootView, id);
      if (tabWhatsapp == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only if all thirteen lookups found a view.
      return new ActivityAutoFollowupBinding((ConstraintLayout) rootView, btnBack, btnCopy, btnSend,
          charCount, draftBody, draftCard, root, subtitle, successBanner, tabEmail, tabNote, tabRow,
          tabWhatsapp, toolbar);
    }
    // Produces a name such as "app.telnetia:id/tabNote" for the view that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
