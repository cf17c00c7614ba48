/*
 * Binds the views of the process-confirmation sheet layout. inflate builds the tree from
 * R.layout.v2_sheet_process_confirmation, and bind resolves ten required children by id, in a
 * fixed order, into final fields. The resulting object only holds views for callers to fill in and
 * keeps no other state. The root must be a ScrollView, and the first id not found ends binding
 * with a NullPointerException naming it, so later ids are not checked.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class V2SheetProcessConfirmationBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView v2SheetBalance;

  @NonNull
  public final TextView v2SheetCancel;

  @NonNull
  public final TextView v2SheetCredits;

  @NonNull
  public final TextView v2SheetCreditsMath;

  @NonNull
  public final TextView v2SheetDuration;

  @NonNull
  public final LinearLayout v2SheetFileList;

  @NonNull
  public final TextView v2SheetProcess;

  /**
   * Despite its name, this field is a LinearLayout found by id below the root. It is a separate
   * view from rootView, which getRoot returns.
   */
  @NonNull
  public final LinearLayout v2SheetRoot;

  @NonNull
  public final TextView v2SheetSelectedTitle;

  @NonNull
  public final Switch v2SheetSummarySwitch;

  /**
   * Private; every argument has already been looked up and null-checked by bind before this runs.
   */
  private V2SheetProcessConfirmationBinding(@NonNull ScrollView rootView,
      @NonNull TextView v2SheetBalance, @NonNull TextView v2SheetCancel,
      @NonNull TextView v2SheetCredits, @NonNull TextView v2SheetCreditsMath,
      @NonNull TextView v2SheetDuration, @NonNull LinearLayout v2SheetFileList,
      @NonNull TextView v2SheetProcess, @NonNull LinearLayout v2SheetRoot,
      @NonNull TextView v2SheetSelectedTitle, @NonNull Switch v2SheetSummarySwitch) {
    this.rootView = rootView;
    this.v2SheetBalance = v2SheetBalance;
    this.v2SheetCancel = v2SheetCancel;
    this.v2SheetCredits = v2SheetCredits;
    this.v2SheetCreditsMath = v2SheetCreditsMath;
    this.v2SheetDuration = v2SheetDuration;
    this.v2SheetFileList = v2SheetFileList;
    this.v2SheetProcess = v2SheetProcess;
    this.v2SheetRoot = v2SheetRoot;
    this.v2SheetSelectedTitle = v2SheetSelectedTitle;
    this.v2SheetSummarySwitch = v2SheetSummarySwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2SheetProcessConfirmationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2SheetProcessConfirmationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters. Attaching is done with addView so that bind
    // runs on the root whether or not it was attached.
    View root = inflater.inflate(R.layout.v2_sheet_process_confirmation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2SheetProcessConfirmationBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups stop at the first null. If two ids are absent, only the earlier one is reported, so
    // v2_sheet_balance would be named before v2_sheet_cancel.
    missingId: {
      id = R.id.v2_sheet_balance;
      TextView v2SheetBalance = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetBalance == null) {
        break missingId;
      }

      id = R.id.v2_sheet_cancel;
      TextView v2SheetCancel = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetCancel == null) {
        break missingId;
      }

      id = R.id.v2_sheet_credits;
      TextView v2SheetCredits = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetCredits == null) {
        break missingId;
      }

      id = R.id.v2_sheet_credits_math;
      TextView v2SheetCreditsMath = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetCreditsMath == null) {
        break missingId;
      }

      id = R.id.v2_sheet_duration;
      TextView v2SheetDuration = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetDuration == null) {
        break missingId;
      }

      id = R.id.v2_sheet_file_list;
      LinearLayout v2SheetFileList = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetFileList == null) {
        break missingId;
      }

      id = R.id.v2_sheet_process;
      TextView v2SheetProcess = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetProcess == null) {
        break missingId;
      }

      // Looked up like any other child, so this id must be on a view below the ScrollView, not on
      // the ScrollView passed in.
      id = R.id.v2_sheet_root;
      LinearLayout v2SheetRoot = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetRoot == null) {
        break missingId;
      }

      id = R.id.v2_sheet_selected_title;
      TextView v2SheetSelectedTitle = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetSelectedTitle == null) {
        break missingId;
      }

      id = R.id.v2_sheet_summary_switch;
      Switch v2SheetSummarySwitch = ViewBindings.findChildViewById(rootView, id);
      if (v2SheetSummarySwitch == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView and throws ClassCastException otherwise.
      // It runs only after all ten lookups have succeeded.
      return new V2SheetProcessConfirmationBinding((ScrollView) rootView, v2SheetBalance,
          v2SheetCancel, v2SheetCredits, v2SheetCreditsMath, v2SheetDuration, v2SheetFileList,
          v2SheetProcess, v2SheetRoot, v2SheetSelectedTitle, v2SheetSummarySwitch);
    }
    // Reached only through a break, so id here is always the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
