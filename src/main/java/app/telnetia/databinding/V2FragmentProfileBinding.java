/*
 * Binds the views of the profile layout R.layout.v2_fragment_profile into one object whose public
 * final fields give typed access to each view. Callers either inflate the layout through one of
 * the two inflate methods or pass an already inflated root to bind; both paths end in bind. bind
 * looks up each required child by resource id in a fixed order and stops at the first one that is
 * absent. Included rows and tiles are found as plain views and wrapped in their own binding
 * classes, so their inner views are reached through fields such as sxPermMic. Instances come only
 * from bind, and getRoot returns the scroll view the whole binding hangs from.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

import com.google.android.material.button.MaterialButton;

/**
 * Every field is final and set once by the private constructor, so an instance never changes which
 * views it points at after bind returns it.
 */
public final class V2FragmentProfileBinding implements ViewBinding {
  /**
   * The top of the bound hierarchy, returned by getRoot. It is the same object as v2Root, because
   * bind passes the one cast root for both.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton sxAccountCheckUpdates;

  /**
   * Key-value rows are held as nested TelnetiaKvRowBinding objects rather than as views; bind
   * builds each one from the view it finds under that row's id.
   */
  @NonNull
  public final TelnetiaKvRowBinding sxAccountChecksumRow;

  @NonNull
  public final TelnetiaKvRowBinding sxAccountEmailRow;

  @NonNull
  public final TelnetiaKvRowBinding sxAccountIdRow;

  @NonNull
  public final TelnetiaKvRowBinding sxAccountNameRow;

  @NonNull
  public final TelnetiaKvRowBinding sxAccountProviderRow;

  @NonNull
  public final MaterialButton sxAccountSignout;

  @NonNull
  public final TelnetiaKvRowBinding sxAccountVersionRow;

  @NonNull
  public final TextView sxActMinutes;

  @NonNull
  public final TextView sxActPending;

  @NonNull
  public final TextView sxActTotal;

  @NonNull
  public final MaterialButton sxBillingHistory;

  @NonNull
  public final MaterialButton sxBuyCredits;

  @NonNull
  public final MaterialButton sxClearCache;

  @NonNull
  public final TextView sxCreditsPlan;

  @NonNull
  public final TextView sxCreditsSync;

  @NonNull
  public final TextView sxCreditsValue;

  @NonNull
  public final MaterialButton sxDeleteAccount;

  @NonNull
  public final MaterialButton sxManagePermissions;

  /**
   * The three permission rows share the TelnetiaPermRowBinding type and are told apart only by the
   * id each was found under in bind.
   */
  @NonNull
  public final TelnetiaPermRowBinding sxPermMic;

  @NonNull
  public final TelnetiaPermRowBinding sxPermNotif;

  @NonNull
  public final TelnetiaPermRowBinding sxPermStorage;

  @NonNull
  public final TextView sxPrefAutodelete;

  @NonNull
  public final TextView sxPrefExport;

  @NonNull
  public final TextView sxPrefLang;

  @NonNull
  public final TextView sxPrefNotif;

  @NonNull
  public final TextView sxPrefTheme;

  @NonNull
  public final ImageButton sxProfileEdit;

  @NonNull
  public final TextView sxProfileEmail;

  @NonNull
  public final TextView sxProfileInitial;

  @NonNull
  public final TextView sxProfileName;

  @NonNull
  public final TextView sxProfilePlanChip;

  @NonNull
  public final TextView sxProfileVerifiedChip;

  /**
   * These six fields are filled by bind in the order buy, export, history, notif, security,
   * storage, which is also their order in the constructor call.
   */
  @NonNull
  public final TelnetiaQuickTileBinding sxQaBuy;

  @NonNull
  public final TelnetiaQuickTileBinding sxQaExport;

  @NonNull
  public final TelnetiaQuickTileBinding sxQaHistory;

  @NonNull
  public final TelnetiaQuickTileBinding sxQaNotif;

  @NonNull
  public final TelnetiaQuickTileBinding sxQaSecurity;

  @NonNull
  public final TelnetiaQuickTileBinding sxQaStorage;

  @NonNull
  public final MaterialButton sxRestorePurchases;

  @NonNull
  public final TextView sxSupBug;

  @NonNull
  public final TextView sxSupContact;

  @NonNull
  public final TextView sxSupDiag;

  @NonNull
  public final TextView sxSupFeedback;

  @NonNull
  public final TextView sxSupHelp;

  @NonNull
  public final TextView sxSupPrivacy;

  @NonNull
  public final TextView sxSupTerms;

  @NonNull
  public final TextView sxSupVersion;

  /**
   * Not found by id: bind casts the root it was given and stores it here as well as in rootView,
   * so v2Root and getRoot() are the same view for every instance.
   */
  @NonNull
  public final NestedScrollView v2Root;

  private V2FragmentProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton sxAccountCheckUpdates,
      @NonNull TelnetiaKvRowBinding sxAccountChecksumRow,
      @NonNull TelnetiaKvRowBinding sxAccountEmailRow,
      @NonNull TelnetiaKvRowBinding sxAccountIdRow, @NonNull TelnetiaKvRowBinding sxAccountNameRow,
      @NonNull TelnetiaKvRowBinding sxAccountProviderRow, @NonNull MaterialButton sxAccountSignout,
      @NonNull TelnetiaKvRowBinding sxAccountVersionRow, @NonNull TextView sxActMinutes,
      @NonNull TextView sxActPending, @NonNull TextView sxActTotal,
      @NonNull MaterialButton sxBillingHistory, @NonNull MaterialButton sxBuyCredits,
      @NonNull MaterialButton sxClearCache, @NonNull TextView sxCreditsPlan,
      @NonNull TextView sxCreditsSync, @NonNull TextView sxCreditsValue,
      @NonNull MaterialButton sxDeleteAccount, @NonNull MaterialButton sxManagePermissions,
      @NonNull TelnetiaPermRowBinding sxPermMic, @NonNull TelnetiaPermRowBinding sxPermNotif,
      @NonNull TelnetiaPermRowBinding sxPermStorage, @NonNull TextView sxPrefAutodelete,
      @NonNull TextView sxPrefExport, @NonNull TextView sxPrefLang, @NonNull TextView sxPrefNotif,
      @NonNull TextView sxPrefTheme, @NonNull ImageButton sxProfileEdit,
      @NonNull TextView sxProfileEmail, @NonNull TextView sxProfileInitial,
      @NonNull TextView sxProfileName, @NonNull TextView sxProfilePlanChip,
      @NonNull TextView sxProfileVerifiedChip, @NonNull TelnetiaQuickTileBinding sxQaBuy,
      @NonNull TelnetiaQuickTileBinding sxQaExport, @NonNull TelnetiaQuickTileBinding sxQaHistory,
      @NonNull TelnetiaQuickTileBinding sxQaNotif, @NonNull TelnetiaQuickTileBinding sxQaSecurity,
      @NonNull TelnetiaQuickTileBinding sxQaStorage, @NonNull MaterialButton sxRestorePurchases,
      @NonNull TextView sxSupBug, @NonNull TextView sxSupContact, @NonNull TextView sxSupDiag,
      @NonNull TextView sxSupFeedback, @NonNull TextView sxSupHelp, @NonNull TextView sxSupPrivacy,
      @NonNull TextView sxSupTerms, @NonNull TextView sxSupVersion,
      @NonNull NestedScrollView v2Root) {
    // Each parameter is stored as is with no checks. Non-null values are the caller's duty, which
    // bind meets by throwing before it reaches this constructor whenever a lookup returns null.
    this.rootView = rootView;
    this.sxAccountCheckUpdates = sxAccountCheckUpdates;
    this.sxAccountChecksumRow = sxAccountChecksumRow;
    this.sxAccountEmailRow = sxAccountEmailRow;
    this.sxAccountIdRow = sxAccountIdRow;
    this.sxAccountNameRow = sxAccountNameRow;
    this.sxAccountProviderRow = sxAccountProviderRow;
    this.sxAccountSignout = sxAccountSignout;
    this.sxAccountVersionRow = sxAccountVersionRow;
    this.sxActMinutes = sxActMinutes;
    this.sxActPending = sxActPending;
    this.sxActTotal = sxActTotal;
    this.sxBillingHistory = sxBillingHistory;
    this.sxBuyCredits = sxBuyCredits;
    this.sxClearCache = sxClearCache;
    this.sxCreditsPlan = sxCreditsPlan;
    this.sxCreditsSync = sxCreditsSync;
    this.sxCreditsValue = sxCreditsValue;
    this.sxDeleteAccount = sxDeleteAccount;
    this.sxManagePermissions = sxManagePermissions;
    this.sxPermMic = sxPermMic;
    this.sxPermNotif = sxPermNotif;
    this.sxPermStorage = sxPermStorage;
    this.sxPrefAutodelete = sxPrefAutodelete;
    this.sxPrefExport = sxPrefExport;
    this.sxPrefLang = sxPrefLang;
    this.sxPrefNotif = sxPrefNotif;
    this.sxPrefTheme = sxPrefTheme;
    this.sxProfileEdit = sxProfileEdit;
    this.sxProfileEmail = sxProfileEmail;
    this.sxProfileInitial = sxProfileInitial;
    this.sxProfileName = sxProfileName;
    this.sxProfilePlanChip = sxProfilePlanChip;
    this.sxProfileVerifiedChip = sxProfileVerifiedChip;
    this.sxQaBuy = sxQaBuy;
    this.sxQaExport = sxQaExport;
    this.sxQaHistory = sxQaHistory;
    this.sxQaNotif = sxQaNotif;
    this.sxQaSecurity = sxQaSecurity;
    this.sxQaStorage = sxQaStorage;
    this.sxRestorePurchases = sxRestorePurchases;
    this.sxSupBug = sxSupBug;
    this.sxSupContact = sxSupContact;
    this.sxSupDiag = sxSupDiag;
    this.sxSupFeedback = sxSupFeedback;
    this.sxSupHelp = sxSupHelp;
    this.sxSupPrivacy = sxSupPrivacy;
    this.sxSupTerms = sxSupTerms;
    this.sxSupVersion = sxSupVersion;
    this.v2Root = v2Root;
  }

  /**
   * Narrows the ViewBinding return type from View to NestedScrollView, so callers can use scroll
   * methods without a cast. It returns the same object on every call.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is
   * attached to nothing; a caller that needs either should use the three-argument form.
   */
  @NonNull
  public static V2FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it
   * directly and a null parent throws NullPointerException there.
   */
  @NonNull
  public static V2FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach. Passing parent still lets it build layout
    // parameters for the root from that container. If the inflater attached the view itself, it
    // would return parent instead of the inflated view, and bind would then search and cast the
    // wrong view.
    View root = inflater.inflate(R.layout.v2_fragment_profile, parent, false);
    // addView appends the root as the parent's last child, keeping the layout parameters set
    // during inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding happens after attaching, so a layout missing a required view leaves the root already
    // added to parent when bind throws.
    return bind(root);
  }

  /**
   * Accepts any view but expects the root of v2_fragment_profile. The root must be a
   * NestedScrollView, or the cast near the end throws ClassCastException, and every listed id must
   * be found beneath it, or a NullPointerException names the first missing one.
   */
  @NonNull
  public static V2FragmentProfileBinding bind(@NonNull View rootView) {
    // Always holds the id of the lookup in progress, so after a break it names the view that was
    // not found.
    int id;
    // Every lookup that returns null breaks out of this labeled block, skipping the constructor
    // and falling through to the throw after it; only a complete pass reaches the return inside.
    missingId: {
      // Lookups run in alphabetical order of the id names. When several views are missing only the
      // first in that order is reported, so supplying it may expose the next one on the following
      // run.
      id = R.id.sx_account_check_updates;
      // findChildViewById is generic, so its result is cast to the declared type at this
      // assignment; a view with this id but another class fails with ClassCastException rather
      // than taking the missing-id path.
      MaterialButton sxAccountCheckUpdates = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountCheckUpdates == null) {
        break missingId;
      }

      id = R.id.sx_account_checksum_row;
      // Included rows are fetched as plain View because their real type is handled by the nested
      // binding, not by this class.
      View sxAccountChecksumRow = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountChecksumRow == null) {
        break missingId;
      }
      // The nested bind runs right after its row is found and before later ids are checked, so a
      // fault inside the row surfaces from TelnetiaKvRowBinding even if views further down are
      // also missing.
      TelnetiaKvRowBinding binding_sxAccountChecksumRow = TelnetiaKvRowBinding.bind(sxAccountChecksumRow);

      id = R.id.sx_account_email_row;
      View sxAccountEmailRow = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountEmailRow == null) {
        break missingId;
      }
      TelnetiaKvRowBinding binding_sxAccountEmailRow = TelnetiaKvRowBinding.bind(sxAccountEmailRow);

      id = R.id.sx_account_id_row;
      View sxAccountIdRow = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountIdRow == null) {
        break missingId;
      }
      TelnetiaKvRowBinding binding_sxAccountIdRow = TelnetiaKvRowBinding.bind(sxAccountIdRow);

      id = R.id.sx_account_name_row;
      View sxAccountNameRow = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountNameRow == null) {
        break missingId;
      }
      TelnetiaKvRowBinding binding_sxAccountNameRow = TelnetiaKvRowBinding.bind(sxAccountNameRow);

      id = R.id.sx_account_provider_row;
      View sxAccountProviderRow = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountProviderRow == null) {
        break missingId;
      }
      TelnetiaKvRowBinding binding_sxAccountProviderRow = TelnetiaKvRowBinding.bind(sxAccountProviderRow);

      id = R.id.sx_account_signout;
      MaterialButton sxAccountSignout = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountSignout == null) {
        break missingId;
      }

      id = R.id.sx_account_version_row;
      View sxAccountVersionRow = ViewBindings.findChildViewById(rootView, id);
      if (sxAccountVersionRow == null) {
        break missingId;
      }
      TelnetiaKvRowBinding binding_sxAccountVersionRow = TelnetiaKvRowBinding.bind(sxAccountVersionRow);

      // The three activity text views are plain lookups with no nested binding; only their
      // presence and type are checked, not their content.
      id = R.id.sx_act_minutes;
      TextView sxActMinutes = ViewBindings.findChildViewById(rootView, id);
      if (sxActMinutes == null) {
        break missingId;
      }

      id = R.id.sx_act_pending;
      TextView sxActPending = ViewBindings.findChildViewById(rootView, id);
      if (sxActPending == null) {
        break missingId;
      }

      id = R.id.sx_act_total;
      TextView sxActTotal = ViewBindings.findChildViewById(rootView, id);
      if (sxActTotal == null) {
        break missingId;
      }

      id = R.id.sx_billing_history;
      MaterialButton sxBillingHistory = ViewBindings.findChildViewById(rootView, id);
      if (sxBillingHistory == null) {
        break missingId;
      }

      id = R.id.sx_buy_credits;
      MaterialButton sxBuyCredits = ViewBindings.findChildViewById(rootView, id);
      if (sxBuyCredits == null) {
        break missingId;
      }

      id = R.id.sx_clear_cache;
      MaterialButton sxClearCache = ViewBindings.findChildViewById(rootView, id);
      if (sxClearCache == null) {
        break missingId;
      }

      id = R.id.sx_credits_plan;
      TextView sxCreditsPlan = ViewBindings.findChildViewById(rootView, id);
      if (sxCreditsPlan == null) {
        break missingId;
      }

      // Worked case: if a layout lacks sx_credits_sync, every lookup up to sx_credits_plan
      // succeeds, id is set to R.id.sx_credits_sync, the null check breaks out, and the exception
      // message reads "Missing required view with ID: app.telnetia:id/sx_credits_sync".
      id = R.id.sx_credits_sync;
      TextView sxCreditsSync = ViewBindings.findChildViewById(rootView, id);
      if (sxCreditsSync == null) {
        break missingId;
      }

      id = R.id.sx_credits_value;
      TextView sxCreditsValue = ViewBindings.findChildViewById(rootView, id);
      if (sxCreditsValue == null) {
        break missingId;
      }

      id = R.id.sx_delete_account;
      MaterialButton sxDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (sxDeleteAccount == null) {
        break missingId;
      }

      id = R.id.sx_manage_permissions;
      MaterialButton sxManagePermissions = ViewBindings.findChildViewById(rootView, id);
      if (sxManagePermissions == null) {
        break missingId;
      }

      id = R.id.sx_perm_mic;
      View sxPermMic = ViewBindings.findChildViewById(rootView, id);
      if (sxPermMic == null) {
        break missingId;
      }
      // Permission rows follow the same pattern as the key-value rows. Each found view is handed
      // to TelnetiaPermRowBinding.bind, and any failure there is raised from that class, not from
      // this method.
      TelnetiaPermRowBinding binding_sxPermMic = TelnetiaPermRowBinding.bind(sxPermMic);

      id = R.id.sx_perm_notif;
      View sxPermNotif = ViewBindings.findChildViewById(rootView, id);
      if (sxPermNotif == null) {
        break missingId;
      }
      TelnetiaPermRowBinding binding_sxPermNotif = TelnetiaPermRowBinding.bind(sxPermNotif);

      id = R.id.sx_perm_storage;
      View sxPermStorage = ViewBindings.findChildViewById(rootView, id);
      if (sxPermStorage == null) {
        break missingId;
      }
      TelnetiaPermRowBinding binding_sxPermStorage = TelnetiaPermRowBinding.bind(sxPermStorage);

      id = R.id.sx_pref_autodelete;
      TextView sxPrefAutodelete = ViewBindings.findChildViewById(rootView, id);
      if (sxPrefAutodelete == null) {
        break missingId;
      }

      id = R.id.sx_pref_export;
      TextView sxPrefExport = ViewBindings.findChildViewById(rootView, id);
      if (sxPrefExport == null) {
        break missingId;
      }

      id = R.id.sx_pref_lang;
      TextView sxPrefLang = ViewBindings.findChildViewById(rootView, id);
      if (sxPrefLang == null) {
        break missingId;
      }

      id = R.id.sx_pref_notif;
      TextView sxPrefNotif = ViewBindings.findChildViewById(rootView, id);
      if (sxPrefNotif == null) {
        break missingId;
      }

      id = R.id.sx_pref_theme;
      TextView sxPrefTheme = ViewBindings.findChildViewById(rootView, id);
      if (sxPrefTheme == null) {
        break missingId;
      }

      // sxProfileEdit is the only ImageButton; as with every lookup, the class in the layout must
      // match this declared type.
      id = R.id.sx_profile_edit;
      ImageButton sxProfileEdit = ViewBindings.findChildViewById(rootView, id);
      if (sxProfileEdit == null) {
        break missingId;
      }

      id = R.id.sx_profile_email;
      TextView sxProfileEmail = ViewBindings.findChildViewById(rootView, id);
      if (sxProfileEmail == null) {
        break missingId;
      }

      id = R.id.sx_profile_initial;
      TextView sxProfileInitial = ViewBindings.findChildViewById(rootView, id);
      if (sxProfileInitial == null) {
        break missingId;
      }

      id = R.id.sx_profile_name;
      TextView sxProfileName = ViewBindings.findChildViewById(rootView, id);
      if (sxProfileName == null) {
        break missingId;
      }

      id = R.id.sx_profile_plan_chip;
      TextView sxProfilePlanChip = ViewBindings.findChildViewById(rootView, id);
      if (sxProfilePlanChip == null) {
        break missingId;
      }

      id = R.id.sx_profile_verified_chip;
      TextView sxProfileVerifiedChip = ViewBindings.findChildViewById(rootView, id);
      if (sxProfileVerifiedChip == null) {
        break missingId;
      }

      id = R.id.sx_qa_buy;
      View sxQaBuy = ViewBindings.findChildViewById(rootView, id);
      if (sxQaBuy == null) {
        break missingId;
      }
      // Each quick tile is a separate include with the shared TelnetiaQuickTileBinding type. The
      // six tiles differ only by the id under which they are found, so reusing an id in the layout
      // would bind two fields to the same tile.
      TelnetiaQuickTileBinding binding_sxQaBuy = TelnetiaQuickTileBinding.bind(sxQaBuy);

      id = R.id.sx_qa_export;
      View sxQaExport = ViewBindings.findChildViewById(rootView, id);
      if (sxQaExport == null) {
        break missingId;
      }
      TelnetiaQuickTileBinding binding_sxQaExport = TelnetiaQuickTileBinding.bind(sxQaExport);

      id = R.id.sx_qa_history;
      View sxQaHistory = ViewBindings.findChildViewById(rootView, id);
      if (sxQaHistory == null) {
        break missingId;
      }
      TelnetiaQuickTileBinding binding_sxQaHistory = TelnetiaQuickTileBinding.bind(sxQaHistory);

      id = R.id.sx_qa_notif;
      View sxQaNotif = ViewBindings.findChildViewById(rootView, id);
      if (sxQaNotif == null) {
        break missingId;
      }
      TelnetiaQuickTileBinding binding_sxQaNotif = TelnetiaQuickTileBinding.bind(sxQaNotif);

      id = R.id.sx_qa_security;
      View sxQaSecurity = ViewBindings.findChildViewById(rootView, id);
      if (sxQaSecurity == null) {
        break missingId;
      }
      TelnetiaQuickTileBinding binding_sxQaSecurity = TelnetiaQuickTileBinding.bind(sxQaSecurity);

      id = R.id.sx_qa_storage;
      View sxQaStorage = ViewBindings.findChildViewById(rootView, id);
      if (sxQaStorage == null) {
        break missingId;
      }
      TelnetiaQuickTileBinding binding_sxQaStorage = TelnetiaQuickTileBinding.bind(sxQaStorage);

      // By this point the six tile bindings are already built. If this or a later lookup fails,
      // they are simply dropped, since nothing is kept when the method throws.
      id = R.id.sx_restore_purchases;
      MaterialButton sxRestorePurchases = ViewBindings.findChildViewById(rootView, id);
      if (sxRestorePurchases == null) {
        break missingId;
      }

      id = R.id.sx_sup_bug;
      TextView sxSupBug = ViewBindings.findChildViewById(rootView, id);
      if (sxSupBug == null) {
        break missingId;
      }

      id = R.id.sx_sup_contact;
      TextView sxSupContact = ViewBindings.findChildViewById(rootView, id);
      if (sxSupContact == null) {
        break missingId;
      }

      id = R.id.sx_sup_diag;
      TextView sxSupDiag = ViewBindings.findChildViewById(rootView, id);
      if (sxSupDiag == null) {
        break missingId;
      }

      id = R.id.sx_sup_feedback;
      TextView sxSupFeedback = ViewBindings.findChildViewById(rootView, id);
      if (sxSupFeedback == null) {
        break missingId;
      }

      id = R.id.sx_sup_help;
      TextView sxSupHelp = ViewBindings.findChildViewById(rootView, id);
      if (sxSupHelp == null) {
        break missingId;
      }

      id = R.id.sx_sup_privacy;
      TextView sxSupPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (sxSupPrivacy == null) {
        break missingId;
      }

      id = R.id.sx_sup_terms;
      TextView sxSupTerms = ViewBindings.findChildViewById(rootView, id);
      if (sxSupTerms == null) {
        break missingId;
      }

      // Last required lookup; a root that passes this check holds every child this class needs.
      id = R.id.sx_sup_version;
      TextView sxSupVersion = ViewBindings.findChildViewById(rootView, id);
      if (sxSupVersion == null) {
        break missingId;
      }

      // The root itself is not searched for by id; this cast is the only check on it, and the same
      // object becomes both rootView and v2Root.
      NestedScrollView v2Root = (NestedScrollView) rootView;

      // Arguments must line up with the constructor's parameter order. Swapping two of the same
      // type, such as two TextViews, would still compile but wire fields to the wrong views.
      return new V2FragmentProfileBinding((NestedScrollView) rootView, sxAccountCheckUpdates,
          binding_sxAccountChecksumRow, binding_sxAccountEmailRow, binding_sxAccountIdRow,
          binding_sxAccountNameRow, binding_sxAccountProviderRow, sxAccountSignout,
          binding_sxAccountVersionRow, sxActMinutes, sxActPending, sxActTotal, sxBillingHistory,
          sxBuyCredits, sxClearCache, sxCreditsPlan, sxCreditsSync, sxCreditsValue, sxDeleteAccount,
          sxManagePermissions, binding_sxPermMic, binding_sxPermNotif, binding_sxPermStorage,
          sxPrefAutodelete, sxPrefExport, sxPrefLang, sxPrefNotif, sxPrefTheme, sxProfileEdit,
          sxProfileEmail, sxProfileInitial, sxProfileName, sxProfilePlanChip, sxProfileVerifiedChip,
          binding_sxQaBuy, binding_sxQaExport, binding_sxQaHistory, binding_sxQaNotif,
          binding_sxQaSecurity, binding_sxQaStorage, sxRestorePurchases, sxSupBug, sxSupContact,
          sxSupDiag, sxSupFeedback, sxSupHelp, sxSupPrivacy, sxSupTerms, sxSupVersion, v2Root);
    }
    // Reached only through a break, with id naming the failed lookup; getResourceName turns it
    // into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown rather than returning null, so every public field of a
    // returned binding is non-null. The message carries the full resource name, for example
    // "app.telnetia:id/sx_sup_help".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
