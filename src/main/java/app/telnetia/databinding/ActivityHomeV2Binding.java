/*
 * Binds the activity_home_v2 layout: a ConstraintLayout root with a bottom bar, a content
 * container, a hero card, a stats row, a status banner, a recent label, a scrolling recent list
 * and five tab rows, each kept in a public final field. inflate() creates the view tree and hands
 * its root to bind(), which resolves the twelve camelCase IDs in sequence. It builds the binding
 * only when every lookup succeeds and otherwise throws a NullPointerException naming the first ID
 * it could not find.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class ActivityHomeV2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A LinearLayout, unlike the BottomNavigationView of the same name in ActivityHomeBinding, so it
   * has no menu-item selection API; the tab rows are separate fields.
   */
  @NonNull
  public final LinearLayout bottomNav;

  @NonNull
  public final LinearLayout contentContainer;

  @NonNull
  public final LinearLayout heroCard;

  @NonNull
  public final TextView homeStatusBanner;

  @NonNull
  public final TextView recentLabel;

  /**
   * A ScrollView rather than a RecyclerView, so there is no adapter to attach and nothing is
   * recycled.
   */
  @NonNull
  public final ScrollView recentList;

  @NonNull
  public final LinearLayout statsRow;

  /**
   * tabAi, tabCalls, tabHome, tabProfile and tabSearch are five independent views; the binding
   * neither groups them nor tracks which one is selected.
   */
  @NonNull
  public final LinearLayout tabAi;

  @NonNull
  public final LinearLayout tabCalls;

  @NonNull
  public final LinearLayout tabHome;

  @NonNull
  public final LinearLayout tabProfile;

  @NonNull
  public final LinearLayout tabSearch;

  private ActivityHomeV2Binding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomNav, @NonNull LinearLayout contentContainer,
      @NonNull LinearLayout heroCard, @NonNull TextView homeStatusBanner,
      @NonNull TextView recentLabel, @NonNull ScrollView recentList,
      @NonNull LinearLayout statsRow, @NonNull LinearLayout tabAi, @NonNull LinearLayout tabCalls,
      @NonNull LinearLayout tabHome, @NonNull LinearLayout tabProfile,
      @NonNull LinearLayout tabSearch) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.contentContainer = contentContainer;
    this.heroCard = heroCard;
    this.homeStatusBanner = homeStatusBanner;
    this.recentLabel = recentLabel;
    this.recentList = recentList;
    this.statsRow = statsRow;
    this.tabAi = tabAi;
    this.tabCalls = tabCalls;
    this.tabHome = tabHome;
    this.tabProfile = tabProfile;
    this.tabSearch = tabSearch;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeV2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeV2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value the layout root, which bind()
    // needs, and adding it to the parent afterwards gives the same attachment. A true
    // attachToParent with a null parent fails with NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_home_v2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeV2Binding bind(@NonNull View rootView) {
    // Each lookup keeps its ID in "id" so a missing view can be named in the exception.
    int id;
    // Lookups run in field-name order, from bottomNav through contentContainer and heroCard to
    // tabSearch; when several views are missing, only the earliest in that order is reported.
    missingId: {
      id = R.id.bottomNav;
      LinearLayout bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      LinearLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.heroCard;
      LinearLayout heroCard = ViewBindings.findChildViewById(rootView, id);
      if (heroCard == null) {
        break missingId;
      }

      id = R.id.homeStatusBanner;
      TextView homeStatusBanner = ViewBindings.findChildViewById(rootView, id);
      if (homeStatusBanner == null) {
        break missingId;
      }

      id = R.id.recentLabel;
      TextView recentLabel = ViewBindings.findChildViewById(rootView, id);
      if (recentLabel == null) {
        break missingId;
      }

      id = R.id.recentList;
      ScrollView recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.statsRow;
      LinearLayout statsRow = ViewBindings.findChildViewById(rootView, id);
      if (statsRow == null) {
        break missingId;
      }

      id = R.id.tabAi;
      LinearLayout tabAi = ViewBindings.findChildViewById(rootView, id);
      if (tabAi == null) {
        break missingId;
      }

      id = R.id.tabCalls;
      LinearLayout tabCalls = ViewBindings.findChildViewById(rootView, id);
      if (tabCalls == null) {
        break missingId;
      }

      id = R.id.tabHome;
      LinearLayout tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tabProfile;
      LinearLayout tabProfile = ViewBindings.findChildViewById(rootView, id);
      if (tabProfile == null) {
        break missingId;
      }

      id = R.id.tabSearch;
      LinearLayout tabSearch = ViewBindings.findChildViewById(rootView, id);
      if (tabSearch == null) {
        break missingId;
      }

      // Reached only after all twelve views are non-null; the root cast still throws
      // ClassCastException if bind() is given a root that is not a ConstraintLayout.
      return new ActivityHomeV2Binding((ConstraintLayout) rootView, bottomNav, contentContainer,
          heroCard, homeStatusBanner, recentLabel, recentList, statsRow, tabAi, tabCalls, tabHome,
          tabProfile, tabSearch);
    }
    // Runs only after a break, with id holding the failed lookup, for example R.id.statsRow when
    // that row is missing even if later tabs are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
