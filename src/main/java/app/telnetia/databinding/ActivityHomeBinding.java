/*
 * Holds the home screen's views, bound from a ConstraintLayout root: three action rows, a
 * low-credits banner, a Material bottom navigation bar, buy-credits, menu, new-insight and
 * view-all controls, recent-calls label, list containers and empty text, and balance, tier and
 * today text views. Callers get an instance from inflate(), which inflates the layout and passes
 * its root to bind(), or call bind() directly on a view they already hold. bind() resolves
 * seventeen child IDs one after another and builds the binding only when all are found, so a
 * missing one aborts the whole bind with a NullPointerException.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionRecord;

  @NonNull
  public final LinearLayout actionUpload;

  @NonNull
  public final LinearLayout actionWatch;

  @NonNull
  public final LinearLayout bannerLowCredits;

  /**
   * A Material BottomNavigationView here, while the field of the same name in
   * ActivityHomeV2Binding is a plain LinearLayout, so code written against one binding's bottomNav
   * does not compile against the other.
   */
  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final Button btnBuyCredits;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final LinearLayout btnNewCallInsight;

  @NonNull
  public final TextView btnViewAll;

  @NonNull
  public final TextView lblRecentCalls;

  @NonNull
  public final LinearLayout listRecentCalls;

  /**
   * A RecyclerView, so its rows come through an adapter; the recentList of ActivityHomeV2Binding
   * is a ScrollView instead.
   */
  @NonNull
  public final RecyclerView recentList;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvRecentEmpty;

  @NonNull
  public final TextView tvTier;

  @NonNull
  public final TextView tvToday;

  /**
   * Private, so an instance exists only through bind(), which reaches this call only after every
   * argument was found non-null.
   */
  private ActivityHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionRecord, @NonNull LinearLayout actionUpload,
      @NonNull LinearLayout actionWatch, @NonNull LinearLayout bannerLowCredits,
      @NonNull BottomNavigationView bottomNav, @NonNull Button btnBuyCredits,
      @NonNull ImageView btnMenu, @NonNull LinearLayout btnNewCallInsight,
      @NonNull TextView btnViewAll, @NonNull TextView lblRecentCalls,
      @NonNull LinearLayout listRecentCalls, @NonNull RecyclerView recentList,
      @NonNull LinearLayout topBar, @NonNull TextView tvBalance, @NonNull TextView tvRecentEmpty,
      @NonNull TextView tvTier, @NonNull TextView tvToday) {
    this.rootView = rootView;
    this.actionRecord = actionRecord;
    this.actionUpload = actionUpload;
    this.actionWatch = actionWatch;
    this.bannerLowCredits = bannerLowCredits;
    this.bottomNav = bottomNav;
    this.btnBuyCredits = btnBuyCredits;
    this.btnMenu = btnMenu;
    this.btnNewCallInsight = btnNewCallInsight;
    this.btnViewAll = btnViewAll;
    this.lblRecentCalls = lblRecentCalls;
    this.listRecentCalls = listRecentCalls;
    this.recentList = recentList;
    this.topBar = topBar;
    this.tvBalance = tvBalance;
    this.tvRecentEmpty = tvRecentEmpty;
    this.tvTier = tvTier;
    this.tvToday = tvToday;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root has no parent-derived layout parameters and the caller must
    // attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is handled by hand rather than passed to the inflater, because LayoutInflater
    // returns the parent, not the layout root, when it attaches, and bind() needs the layout root.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each lookup keeps its ID in "id" so a missing view can be named in the exception.
    int id;
    // The labelled block lets each failed lookup jump straight to the error code below with id
    // still holding the lookup that failed; only passing all seventeen checks reaches the return.
    missingId: {
      id = R.id.action_record;
      LinearLayout actionRecord = ViewBindings.findChildViewById(rootView, id);
      if (actionRecord == null) {
        break missingId;
      }

      id = R.id.action_upload;
      LinearLayout actionUpload = ViewBindings.findChildViewById(rootView, id);
      if (actionUpload == null) {
        break missingId;
      }

      id = R.id.action_watch;
      LinearLayout actionWatch = ViewBindings.findChildViewById(rootView, id);
      if (actionWatch == null) {
        break missingId;
      }

      id = R.id.banner_low_credits;
      LinearLayout bannerLowCredits = ViewBindings.findChildViewById(rootView, id);
      if (bannerLowCredits == null) {
        break missingId;
      }

      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btn_buy_credits;
      Button btnBuyCredits = ViewBindings.findChildViewById(rootView, id);
      if (btnBuyCredits == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_new_call_insight;
      LinearLayout btnNewCallInsight = ViewBindings.findChildViewById(rootView, id);
      if (btnNewCallInsight == null) {
        break missingId;
      }

      id = R.id.btn_view_all;
      TextView btnViewAll = ViewBindings.findChildViewById(rootView, id);
      if (btnViewAll == null) {
        break missingId;
      }

      id = R.id.lbl_recent_calls;
      TextView lblRecentCalls = ViewBindings.findChildViewById(rootView, id);
      if (lblRecentCalls == null) {
        break missingId;
      }

      id = R.id.list_recent_calls;
      LinearLayout listRecentCalls = ViewBindings.findChildViewById(rootView, id);
      if (listRecentCalls == null) {
        break missingId;
      }

      id = R.id.recent_list;
      RecyclerView recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.top_bar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tv_balance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tv_recent_empty;
      TextView tvRecentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvRecentEmpty == null) {
        break missingId;
      }

      id = R.id.tv_tier;
      TextView tvTier = ViewBindings.findChildViewById(rootView, id);
      if (tvTier == null) {
        break missingId;
      }

      id = R.id.tv_today;
      TextView tvToday = ViewBindings.findChildViewById(rootView, id);
      if (tvToday == null) {
        break missingId;
      }

      // The cast assumes the root is a ConstraintLayout; a root of another type given to bind()
      // raises ClassCastException here, after every lookup has passed.
      return new ActivityHomeBinding((ConstraintLayout) rootView, actionRecord, actionUpload,
          actionWatch, bannerLowCredits, bottomNav, btnBuyCredits, btnMenu, btnNewCallInsight,
          btnViewAll, lblRecentCalls, listRecentCalls, recentList, topBar, tvBalance, tvRecentEmpty,
          tvTier, tvToday);
    }
    // Example: if tv_balance and tv_today are both absent, the block stops at tv_balance, the
    // fourteenth lookup, so the message names an ID of the form package:id/tv_balance and tv_today
    // is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
