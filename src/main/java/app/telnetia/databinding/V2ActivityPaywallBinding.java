/*
 * Gives typed access to a layout with a ScrollView root, five Buttons and five LinearLayouts. Both
 * inflate overloads inflate R.layout.v2_activity_paywall and hand the root to bind. bind resolves
 * the ten children by id in one fixed sequence, then casts the root. The first lookup that comes
 * back null ends bind with an exception naming that id. All references are final and non-null once
 * constructed.
 */
package app.telnetia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.telnetia.R;

public final class V2ActivityPaywallBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button v2BtnP100;

  @NonNull
  public final Button v2BtnP2000;

  @NonNull
  public final Button v2BtnP500;

  @NonNull
  public final Button v2BtnP5000;

  @NonNull
  public final Button v2BtnSub;

  @NonNull
  public final LinearLayout v2Card1;

  @NonNull
  public final LinearLayout v2Card2;

  @NonNull
  public final LinearLayout v2Card3;

  @NonNull
  public final LinearLayout v2Card4;

  @NonNull
  public final LinearLayout v2Card5;

  @NonNull
  public final ScrollView v2Root;

  private V2ActivityPaywallBinding(@NonNull ScrollView rootView, @NonNull Button v2BtnP100,
      @NonNull Button v2BtnP2000, @NonNull Button v2BtnP500, @NonNull Button v2BtnP5000,
      @NonNull Button v2BtnSub, @NonNull LinearLayout v2Card1, @NonNull LinearLayout v2Card2,
      @NonNull LinearLayout v2Card3, @NonNull LinearLayout v2Card4, @NonNull LinearLayout v2Card5,
      @NonNull ScrollView v2Root) {
    this.rootView = rootView;
    this.v2BtnP100 = v2BtnP100;
    this.v2BtnP2000 = v2BtnP2000;
    this.v2BtnP500 = v2BtnP500;
    this.v2BtnP5000 = v2BtnP5000;
    this.v2BtnSub = v2BtnSub;
    this.v2Card1 = v2Card1;
    this.v2Card2 = v2Card2;
    this.v2Card3 = v2Card3;
    this.v2Card4 = v2Card4;
    this.v2Card5 = v2Card5;
    this.v2Root = v2Root;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static V2ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static V2ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false gives the root parent-specific layout params;
    // attachToParent true then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.v2_activity_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static V2ActivityPaywallBinding bind(@NonNull View rootView) {
    int id;
    // id is written before each search, so breaking out of this block leaves it at the first
    // child, in listed order, that was not found.
    missingId: {
      id = R.id.v2_btn_p100;
      Button v2BtnP100 = ViewBindings.findChildViewById(rootView, id);
      if (v2BtnP100 == null) {
        break missingId;
      }

      // The buttons are looked up as p100, p2000, p500, p5000, sub. If both v2_btn_p500 and
      // v2_btn_p2000 are absent, the message names v2_btn_p2000, because it is checked first.
      id = R.id.v2_btn_p2000;
      Button v2BtnP2000 = ViewBindings.findChildViewById(rootView, id);
      if (v2BtnP2000 == null) {
        break missingId;
      }

      id = R.id.v2_btn_p500;
      Button v2BtnP500 = ViewBindings.findChildViewById(rootView, id);
      if (v2BtnP500 == null) {
        break missingId;
      }

      id = R.id.v2_btn_p5000;
      Button v2BtnP5000 = ViewBindings.findChildViewById(rootView, id);
      if (v2BtnP5000 == null) {
        break missingId;
      }

      id = R.id.v2_btn_sub;
      Button v2BtnSub = ViewBindings.findChildViewById(rootView, id);
      if (v2BtnSub == null) {
        break missingId;
      }

      id = R.id.v2_card1;
      LinearLayout v2Card1 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card1 == null) {
        break missingId;
      }

      id = R.id.v2_card2;
      LinearLayout v2Card2 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card2 == null) {
        break missingId;
      }

      id = R.id.v2_card3;
      LinearLayout v2Card3 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card3 == null) {
        break missingId;
      }

      id = R.id.v2_card4;
      LinearLayout v2Card4 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card4 == null) {
        break missingId;
      }

      id = R.id.v2_card5;
      LinearLayout v2Card5 = ViewBindings.findChildViewById(rootView, id);
      if (v2Card5 == null) {
        break missingId;
      }

      // The cast runs after all ten lookups, so any missing child is reported before a wrong root
      // type would raise ClassCastException.
      ScrollView v2Root = (ScrollView) rootView;

      return new V2ActivityPaywallBinding((ScrollView) rootView, v2BtnP100, v2BtnP2000, v2BtnP500,
          v2BtnP5000, v2BtnSub, v2Card1, v2Card2, v2Card3, v2Card4, v2Card5, v2Root);
    }
    // For example, if only v2_card4 is absent, id remains R.id.v2_card4 and its full resource name
    // is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
