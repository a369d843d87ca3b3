/*
 * Wraps the demo issue fragment layout, which holds a title and two issue items, each reached
 * through its own nested binding. inflate creates the root without attaching it, adds it to the
 * parent only when asked, then calls bind. bind checks the main item, then the secondary item,
 * then the title. It stops at the first missing one and throws with that ID's resource name.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class DemoIssueFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding whose fields are the button, card, progress bar, image and frame views of the
   * main item.
   */
  @NonNull
  public final DemoIssueItemMainBinding demoIssuesMainItem;

  /**
   * A nested binding of a separate class, but with the same field names and child IDs as the main
   * item.
   */
  @NonNull
  public final DemoIssueItemSecondaryBinding demoIssuesSecondaryItem;

  @NonNull
  public final TextView demoIssuesTitle;

  private DemoIssueFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull DemoIssueItemMainBinding demoIssuesMainItem,
      @NonNull DemoIssueItemSecondaryBinding demoIssuesSecondaryItem,
      @NonNull TextView demoIssuesTitle) {
    this.rootView = rootView;
    this.demoIssuesMainItem = demoIssuesMainItem;
    this.demoIssuesSecondaryItem = demoIssuesSecondaryItem;
    this.demoIssuesTitle = demoIssuesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DemoIssueFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemoIssueFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.demo_issue_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemoIssueFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.demoIssuesMainItem;
      // Each nested binding is built as soon as its view is found, so the main item's children are
      // resolved before the secondary item is even looked up.
      View demoIssuesMainItem = rootView.findViewById(id);
      if (demoIssuesMainItem == null) {
        break missingId;
      }
      DemoIssueItemMainBinding binding_demoIssuesMainItem = DemoIssueItemMainBinding.bind(demoIssuesMainItem);

      id = R.id.demoIssuesSecondaryItem;
      View demoIssuesSecondaryItem = rootView.findViewById(id);
      if (demoIssuesSecondaryItem == null) {
        break missingId;
      }
      DemoIssueItemSecondaryBinding binding_demoIssuesSecondaryItem = DemoIssueItemSecondaryBinding.bind(demoIssuesSecondaryItem);

      id = R.id.demoIssuesTitle;
      TextView demoIssuesTitle = rootView.findViewById(id);
      if (demoIssuesTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or the cast throws ClassCastException.
      return new DemoIssueFragmentBinding((LinearLayout) rootView, binding_demoIssuesMainItem,
          binding_demoIssuesSecondaryItem, demoIssuesTitle);
    }
    // id still holds the lookup that failed. For example, it is demoIssuesTitle when both items
    // exist but the title is missing.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
