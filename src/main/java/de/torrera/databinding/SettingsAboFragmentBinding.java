/*
 * Binds the settings_abo_fragment layout, whose root must be a ScrollView, to eighteen typed child
 * references: three text views, twelve linear layouts and three buttons. Both inflate overloads
 * produce the root and pass it to bind. bind looks up every child by id in field order and builds
 * the instance only if all are present. The first absent child ends the lookups and is reported by
 * resource name in a NullPointerException, so no public field is ever null on a returned binding.
 * Instances hold no other state; callers read the fields and getRoot.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class SettingsAboFragmentBinding implements ViewBinding {
  /**
   * Set once from the view passed to bind and returned unchanged by getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView settingsAboLoggedInAboDurationTxt;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZContainer;

  /**
   * The six item layouts are separate fields bound to separate ids, Item1 to Item6; adding a
   * seventh needs a new field, constructor parameter and lookup in bind.
   */
  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZItem1;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZItem2;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZItem3;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZItem4;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZItem5;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZItem6;

  /**
   * Its field name lacks the underscore of its resource id settingsAboLoggedInAboSZ_WContainer,
   * and the same holds for the two items below, so trace it in the layout by the id spelling.
   */
  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZWContainer;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZWItem1;

  @NonNull
  public final LinearLayout settingsAboLoggedInAboSZWItem2;

  @NonNull
  public final TextView settingsAboLoggedInAboTypeTxt;

  @NonNull
  public final LinearLayout settingsAboLoggedInContainer;

  @NonNull
  public final TextView settingsAboLoggedInTxt;

  /**
   * The logged-in and logged-out containers are both required: bind fails if either is absent.
   */
  @NonNull
  public final LinearLayout settingsAboLoggedOutContainer;

  @NonNull
  public final Button settingsAboLoginBtn;

  @NonNull
  public final Button settingsAboLogoutBtn;

  @NonNull
  public final Button settingsAboOfferBtn;

  /**
   * Private; instances come only from bind, which ensures each argument is non-null.
   */
  private SettingsAboFragmentBinding(@NonNull ScrollView rootView,
      @NonNull TextView settingsAboLoggedInAboDurationTxt,
      @NonNull LinearLayout settingsAboLoggedInAboSZContainer,
      @NonNull LinearLayout settingsAboLoggedInAboSZItem1,
      @NonNull LinearLayout settingsAboLoggedInAboSZItem2,
      @NonNull LinearLayout settingsAboLoggedInAboSZItem3,
      @NonNull LinearLayout settingsAboLoggedInAboSZItem4,
      @NonNull LinearLayout settingsAboLoggedInAboSZItem5,
      @NonNull LinearLayout settingsAboLoggedInAboSZItem6,
      @NonNull LinearLayout settingsAboLoggedInAboSZWContainer,
      @NonNull LinearLayout settingsAboLoggedInAboSZWItem1,
      @NonNull LinearLayout settingsAboLoggedInAboSZWItem2,
      @NonNull TextView settingsAboLoggedInAboTypeTxt,
      @NonNull LinearLayout settingsAboLoggedInContainer, @NonNull TextView settingsAboLoggedInTxt,
      @NonNull LinearLayout settingsAboLoggedOutContainer, @NonNull Button settingsAboLoginBtn,
      @NonNull Button settingsAboLogoutBtn, @NonNull Button settingsAboOfferBtn) {
    this.rootView = rootView;
    this.settingsAboLoggedInAboDurationTxt = settingsAboLoggedInAboDurationTxt;
    // Bound separately from the six item layouts, and checked before them in bind.
    this.settingsAboLoggedInAboSZContainer = settingsAboLoggedInAboSZContainer;
    this.settingsAboLoggedInAboSZItem1 = settingsAboLoggedInAboSZItem1;
    this.settingsAboLoggedInAboSZItem2 = settingsAboLoggedInAboSZItem2;
    this.settingsAboLoggedInAboSZItem3 = settingsAboLoggedInAboSZItem3;
    this.settingsAboLoggedInAboSZItem4 = settingsAboLoggedInAboSZItem4;
    this.settingsAboLoggedInAboSZItem5 = settingsAboLoggedInAboSZItem5;
    this.settingsAboLoggedInAboSZItem6 = settingsAboLoggedInAboSZItem6;
    this.settingsAboLoggedInAboSZWContainer = settingsAboLoggedInAboSZWContainer;
    this.settingsAboLoggedInAboSZWItem1 = settingsAboLoggedInAboSZWItem1;
    this.settingsAboLoggedInAboSZWItem2 = settingsAboLoggedInAboSZWItem2;
    this.settingsAboLoggedInAboTypeTxt = settingsAboLoggedInAboTypeTxt;
    this.settingsAboLoggedInContainer = settingsAboLoggedInContainer;
    this.settingsAboLoggedInTxt = settingsAboLoggedInTxt;
    this.settingsAboLoggedOutContainer = settingsAboLoggedOutContainer;
    this.settingsAboLoginBtn = settingsAboLoginBtn;
    this.settingsAboLogoutBtn = settingsAboLogoutBtn;
    this.settingsAboOfferBtn = settingsAboOfferBtn;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView with its own type, so callers get its scroll methods without a cast.
    return rootView;
  }

  @NonNull
  public static SettingsAboFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): nothing is attached and the root gets no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsAboFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the ScrollView root itself, which bind needs for
    // its cast; attaching is done separately below.
    View root = inflater.inflate(R.layout.settings_abo_fragment, parent, false);
    if (attachToParent) {
      // Only when attachToParent is true; parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsAboFragmentBinding bind(@NonNull View rootView) {
    // On a missing view, id holds its resource id when the block is left.
    int id;
    missingId: {
      // Each of the eighteen steps below records its id first, then looks it up, then breaks on
      // null; keep that order when adding a view, or a failure would report the previous id.
      id = R.id.settingsAboLoggedInAboDurationTxt;
      TextView settingsAboLoggedInAboDurationTxt = rootView.findViewById(R.id.settingsAboLoggedInAboDurationTxt);
      if (settingsAboLoggedInAboDurationTxt == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZContainer;
      LinearLayout settingsAboLoggedInAboSZContainer = rootView.findViewById(R.id.settingsAboLoggedInAboSZContainer);
      if (settingsAboLoggedInAboSZContainer == null) {
        break missingId;
      }

      // Item lookups go in numeric order, 1 through 6, so the lowest-numbered missing item is the
      // one reported.
      id = R.id.settingsAboLoggedInAboSZItem1;
      LinearLayout settingsAboLoggedInAboSZItem1 = rootView.findViewById(R.id.settingsAboLoggedInAboSZItem1);
      if (settingsAboLoggedInAboSZItem1 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZItem2;
      LinearLayout settingsAboLoggedInAboSZItem2 = rootView.findViewById(R.id.settingsAboLoggedInAboSZItem2);
      if (settingsAboLoggedInAboSZItem2 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZItem3;
      LinearLayout settingsAboLoggedInAboSZItem3 = rootView.findViewById(R.id.settingsAboLoggedInAboSZItem3);
      if (settingsAboLoggedInAboSZItem3 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZItem4;
      LinearLayout settingsAboLoggedInAboSZItem4 = rootView.findViewById(R.id.settingsAboLoggedInAboSZItem4);
      if (settingsAboLoggedInAboSZItem4 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZItem5;
      LinearLayout settingsAboLoggedInAboSZItem5 = rootView.findViewById(R.id.settingsAboLoggedInAboSZItem5);
      if (settingsAboLoggedInAboSZItem5 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZItem6;
      LinearLayout settingsAboLoggedInAboSZItem6 = rootView.findViewById(R.id.settingsAboLoggedInAboSZItem6);
      if (settingsAboLoggedInAboSZItem6 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZ_WContainer;
      // The lookup searches the whole subtree under the root, so this layout is found at any
      // depth.
      LinearLayout settingsAboLoggedInAboSZWContainer = rootView.findViewById(R.id.settingsAboLoggedInAboSZ_WContainer);
      if (settingsAboLoggedInAboSZWContainer == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZ_WItem1;
      LinearLayout settingsAboLoggedInAboSZWItem1 = rootView.findViewById(R.id.settingsAboLoggedInAboSZ_WItem1);
      if (settingsAboLoggedInAboSZWItem1 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboSZ_WItem2;
      LinearLayout settingsAboLoggedInAboSZWItem2 = rootView.findViewById(R.id.settingsAboLoggedInAboSZ_WItem2);
      if (settingsAboLoggedInAboSZWItem2 == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInAboTypeTxt;
      TextView settingsAboLoggedInAboTypeTxt = rootView.findViewById(R.id.settingsAboLoggedInAboTypeTxt);
      if (settingsAboLoggedInAboTypeTxt == null) {
        break missingId;
      }

      // If this container is missing, the lookups before it have succeeded, but their results are
      // discarded because the throw follows the block.
      id = R.id.settingsAboLoggedInContainer;
      LinearLayout settingsAboLoggedInContainer = rootView.findViewById(R.id.settingsAboLoggedInContainer);
      if (settingsAboLoggedInContainer == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedInTxt;
      TextView settingsAboLoggedInTxt = rootView.findViewById(R.id.settingsAboLoggedInTxt);
      if (settingsAboLoggedInTxt == null) {
        break missingId;
      }

      id = R.id.settingsAboLoggedOutContainer;
      LinearLayout settingsAboLoggedOutContainer = rootView.findViewById(R.id.settingsAboLoggedOutContainer);
      if (settingsAboLoggedOutContainer == null) {
        break missingId;
      }

      id = R.id.settingsAboLoginBtn;
      // The login, logout and offer buttons are all required; a layout lacking any one of them
      // cannot be bound by this class.
      Button settingsAboLoginBtn = rootView.findViewById(R.id.settingsAboLoginBtn);
      if (settingsAboLoginBtn == null) {
        break missingId;
      }

      id = R.id.settingsAboLogoutBtn;
      Button settingsAboLogoutBtn = rootView.findViewById(R.id.settingsAboLogoutBtn);
      if (settingsAboLogoutBtn == null) {
        break missingId;
      }

      id = R.id.settingsAboOfferBtn;
      Button settingsAboOfferBtn = rootView.findViewById(R.id.settingsAboOfferBtn);
      if (settingsAboOfferBtn == null) {
        break missingId;
      }

      // Reached only when all eighteen lookups returned non-null; the cast fails with
      // ClassCastException if the root passed to bind is not a ScrollView.
      return new SettingsAboFragmentBinding((ScrollView) rootView,
          settingsAboLoggedInAboDurationTxt, settingsAboLoggedInAboSZContainer,
          settingsAboLoggedInAboSZItem1, settingsAboLoggedInAboSZItem2,
          settingsAboLoggedInAboSZItem3, settingsAboLoggedInAboSZItem4,
          settingsAboLoggedInAboSZItem5, settingsAboLoggedInAboSZItem6,
          settingsAboLoggedInAboSZWContainer, settingsAboLoggedInAboSZWItem1,
          settingsAboLoggedInAboSZWItem2, settingsAboLoggedInAboTypeTxt,
          settingsAboLoggedInContainer, settingsAboLoggedInTxt, settingsAboLoggedOutContainer,
          settingsAboLoginBtn, settingsAboLogoutBtn, settingsAboOfferBtn);
    }
    // For an absent logout button, id is R.id.settingsAboLogoutBtn here, and getResourceName turns
    // it into a qualified name ending in id/settingsAboLogoutBtn.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, at bind time, means a layout missing any required view is noticed before any
    // field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
