/*
 * Gives typed access to the views of the activity_ai_coach layout, whose top view is a
 * ConstraintLayout. Both inflate methods build the tree from that layout and pass it to bind,
 * which looks up each required child by id in a fixed order and throws on the first one it cannot
 * find. A finished instance therefore holds a non-null reference in every field, all pointing into
 * the one tree that getRoot returns for use as the screen's content.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;
import app.telnetia.ui.components.ScoreRingView;

public final class ActivityAiCoachBinding implements ViewBinding {
  /**
   * Top of the bound tree, returned by getRoot; the public root field holds this same object.
   */
  private final ConstraintLayout rootView;

  public final TextView btnAiReport;

  public final ImageButton btnBack;

  public final LinearLayout cardListen;

  public final LinearLayout cardOpenQ;

  public final LinearLayout cardPacing;

  public final LinearLayout cardTalkRatio;

  public final FrameLayout ringCard;

  public final ConstraintLayout root;

  public final ScoreRingView scoreRing;

  public final TextView subtitle;

  public final LinearLayout toolbar;

  /**
   * Private, so instances come only from bind, which calls this after every lookup has returned a
   * view.
   */
  private ActivityAiCoachBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnAiReport,
      @NonNull ImageButton btnBack, @NonNull LinearLayout cardListen,
      @NonNull LinearLayout cardOpenQ, @NonNull LinearLayout cardPacing,
      @NonNull LinearLayout cardTalkRatio, @NonNull FrameLayout ringCard,
      @NonNull ConstraintLayout root, @NonNull ScoreRingView scoreRing,
      @NonNull TextView subtitle, @NonNull LinearLayout toolbar) {
    this.rootView = rootView;
    this.btnAiReport = btnAiReport;
    this.btnBack = btnBack;
    this.cardListen = cardListen;
    this.cardOpenQ = cardOpenQ;
    this.cardPacing = cardPacing;
    this.cardTalkRatio = cardTalkRatio;
    this.ringCard = ringCard;
    this.root = root;
    this.scoreRing = scoreRing;
    this.subtitle = subtitle;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAiCoachBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAiCoachBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout's own top view rather than parent;
    // parent still supplies the layout params built for that view.
    View root = inflater.inflate(R.layout.activity_ai_coach, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, in which case a null parent makes this throw
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAiCoachBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so a break leaves the id of the view that was not found; if
    // cardPacing is absent, the first four lookups succeed, the fifth returns null, and id still
    // holds R.id.cardPacing.
    int id;
    missingId: {
      id = R.id.btnAiReport;
      TextView btnAiReport = ViewBindings.findChildViewById(rootView, id);
      if (btnAiReport == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.cardListen;
      LinearLayout cardListen = ViewBindings.findChildViewById(rootView, id);
      if (cardListen == null) {
        break missingId;
      }

      id = R.id.cardOpenQ;
      LinearLayout cardOpenQ = ViewBindings.findChildViewById(rootView, id);
      if (cardOpenQ == null) {
        break missingId;
      }

      id = R.id.cardPacing;
      LinearLayout cardPacing = ViewBindings.findChildViewById(rootView, id);
      if (cardPacing == null) {
        break missingId;
      }

      id = R.id.cardTalkRatio;
      LinearLayout cardTalkRatio = ViewBindings.findChildViewById(rootView, id);
      if (cardTalkRatio == null) {
        break missingId;
      }

      id = R.id.ringCard;
      FrameLayout ringCard = ViewBindings.findChildViewById(rootView, id);
      if (ringCard == null) {
        break missingId;
      }

      // The top view is cast, not looked up; a root that is not a ConstraintLayout throws
      // ClassCastException here, but only after the seven lookups above have succeeded.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.scoreRing;
      ScoreRingView scoreRing = ViewBindings.findChildViewById(rootView, id);
      if (scoreRing == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityAiCoachBinding((ConstraintLayout) rootView, btnAiReport, btnBack,
          cardListen, cardOpenQ, cardPacing, cardTalkRatio, ringCard, root, scoreRing, subtitle,
          toolbar);
    }
    // getResourceName gives a "package:type/entry" name, for example "app.telnetia:id/btnBack".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
