/*
 * Inflates or wraps the abo_test_fragment layout and keeps typed references to its title, texts,
 * button, content containers and two nested layouts. bind runs thirteen lookups in a fixed order
 * and stops at the first ID that is absent, so the constructor is reached only when all are
 * present. The views under aboNavigationBar and aboTestItem are each handed to their own binding's
 * bind, which checks those layouts' children before the remaining IDs here are looked up. Callers
 * get the instance from inflate or bind; the constructor is private.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class AboTestFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Nested binding for the included bar; its back button is reached as
   * aboNavigationBar.navigationBackBtn.
   */
  @NonNull
  public final AboNavigationBarBinding aboNavigationBar;

  @NonNull
  public final Button aboTestButton;

  @NonNull
  public final LinearLayout aboTestContentContainer;

  /**
   * Nested binding for the included item; its six views, such as issueItemTitleTxt, are reached
   * through this field rather than directly.
   */
  @NonNull
  public final AboTestItemBinding aboTestItem;

  /**
   * A separate FrameLayout from aboTestItem; both IDs are required and looked up independently.
   */
  @NonNull
  public final FrameLayout aboTestItemContainer;

  @NonNull
  public final TextView aboTestText1;

  @NonNull
  public final TextView aboTestText2;

  /**
   * The Point and PointSub text views form three point entries; points 2 and 3 each have a Sub
   * view, point 1 has none.
   */
  @NonNull
  public final TextView aboTestTextPoint1;

  @NonNull
  public final TextView aboTestTextPoint2;

  @NonNull
  public final TextView aboTestTextPoint2Sub;

  @NonNull
  public final TextView aboTestTextPoint3;

  @NonNull
  public final TextView aboTestTextPoint3Sub;

  @NonNull
  public final TextView aboTestTitle;

  /**
   * Takes every view already checked by bind, so all fields are non-null from construction on and
   * never change.
   */
  private AboTestFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull AboNavigationBarBinding aboNavigationBar, @NonNull Button aboTestButton,
      @NonNull LinearLayout aboTestContentContainer, @NonNull AboTestItemBinding aboTestItem,
      @NonNull FrameLayout aboTestItemContainer, @NonNull TextView aboTestText1,
      @NonNull TextView aboTestText2, @NonNull TextView aboTestTextPoint1,
      @NonNull TextView aboTestTextPoint2, @NonNull TextView aboTestTextPoint2Sub,
      @NonNull TextView aboTestTextPoint3, @NonNull TextView aboTestTextPoint3Sub,
      @NonNull TextView aboTestTitle) {
    this.rootView = rootView;
    this.aboNavigationBar = aboNavigationBar;
    this.aboTestButton = aboTestButton;
    this.aboTestContentContainer = aboTestContentContainer;
    this.aboTestItem = aboTestItem;
    this.aboTestItemContainer = aboTestItemContainer;
    this.aboTestText1 = aboTestText1;
    this.aboTestText2 = aboTestText2;
    this.aboTestTextPoint1 = aboTestTextPoint1;
    this.aboTestTextPoint2 = aboTestTextPoint2;
    this.aboTestTextPoint2Sub = aboTestTextPoint2Sub;
    this.aboTestTextPoint3 = aboTestTextPoint3;
    this.aboTestTextPoint3Sub = aboTestTextPoint3Sub;
    this.aboTestTitle = aboTestTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboTestFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false give a detached view whose root layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboTestFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches; parent only supplies layout params here, and attaching follows
    // below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.abo_test_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboTestFragmentBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      // The navigation bar is checked first, so a layout lacking it fails with that ID even if
      // other views are also missing.
      id = R.id.aboNavigationBar;
      View aboNavigationBar = rootView.findViewById(id);
      if (aboNavigationBar == null) {
        break missingId;
      }
      // Runs before aboTestButton is looked up, so a bar without navigationBackBtn throws from the
      // nested bind and names that ID instead.
      AboNavigationBarBinding binding_aboNavigationBar = AboNavigationBarBinding.bind(aboNavigationBar);

      id = R.id.aboTestButton;
      Button aboTestButton = rootView.findViewById(id);
      if (aboTestButton == null) {
        break missingId;
      }

      id = R.id.aboTestContentContainer;
      LinearLayout aboTestContentContainer = rootView.findViewById(id);
      if (aboTestContentContainer == null) {
        break missingId;
      }

      id = R.id.aboTestItem;
      View aboTestItem = rootView.findViewById(id);
      if (aboTestItem == null) {
        break missingId;
      }
      // Checks all six item views in AboTestItemBinding order; the first one missing there ends
      // this bind with the item's ID in the message.
      AboTestItemBinding binding_aboTestItem = AboTestItemBinding.bind(aboTestItem);

      id = R.id.aboTestItemContainer;
      FrameLayout aboTestItemContainer = rootView.findViewById(id);
      if (aboTestItemContainer == null) {
        break missingId;
      }

      id = R.id.aboTestText1;
      TextView aboTestText1 = rootView.findViewById(id);
      if (aboTestText1 == null) {
        break missingId;
      }

      id = R.id.aboTestText2;
      TextView aboTestText2 = rootView.findViewById(id);
      if (aboTestText2 == null) {
        break missingId;
      }

      id = R.id.aboTestTextPoint1;
      TextView aboTestTextPoint1 = rootView.findViewById(id);
      if (aboTestTextPoint1 == null) {
        break missingId;
      }

      id = R.id.aboTestTextPoint2;
      TextView aboTestTextPoint2 = rootView.findViewById(id);
      if (aboTestTextPoint2 == null) {
        break missingId;
      }

      id = R.id.aboTestTextPoint2Sub;
      TextView aboTestTextPoint2Sub = rootView.findViewById(id);
      if (aboTestTextPoint2Sub == null) {
        break missingId;
      }

      id = R.id.aboTestTextPoint3;
      TextView aboTestTextPoint3 = rootView.findViewById(id);
      if (aboTestTextPoint3 == null) {
        break missingId;
      }

      id = R.id.aboTestTextPoint3Sub;
      TextView aboTestTextPoint3Sub = rootView.findViewById(id);
      if (aboTestTextPoint3Sub == null) {
        break missingId;
      }

      id = R.id.aboTestTitle;
      TextView aboTestTitle = rootView.findViewById(id);
      if (aboTestTitle == null) {
        break missingId;
      }

      // Arguments follow the constructor order, with the two nested bindings standing in for the
      // raw views found under their IDs.
      return new AboTestFragmentBinding((RelativeLayout) rootView, binding_aboNavigationBar,
          aboTestButton, aboTestContentContainer, binding_aboTestItem, aboTestItemContainer,
          aboTestText1, aboTestText2, aboTestTextPoint1, aboTestTextPoint2, aboTestTextPoint2Sub,
          aboTestTextPoint3, aboTestTextPoint3Sub, aboTestTitle);
    }
    // Example: if only aboTestText2 is absent, the first six lookups and both nested binds
    // succeed, id ends as R.id.aboTestText2, the views found so far are dropped and the message
    // names aboTestText2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
