/*
 * Wraps the secondary demo issue item layout with the same six required views as the main item
 * binding. The only difference is that inflate reads demo_issue_item_secondary instead of the main
 * item layout. inflate creates the root unattached, optionally adds it to the parent, and passes
 * it to bind. bind resolves the views in a fixed order and throws at the first missing ID. Because
 * the IDs are identical, bind of either item class succeeds on any LinearLayout root that contains
 * all six.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.dimenscaled.DSFitFolderImageView;

import de.torrera.R;

public final class DemoIssueItemSecondaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button demoIssueBtn;

  @NonNull
  public final CardView issueItemContainer;

  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  /**
   * The assignment from findViewById casts to this image class. A view of a different class with
   * this ID therefore throws ClassCastException here instead of being reported as missing.
   */
  @NonNull
  public final DSFitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final FrameLayout issueItemUpdate;

  private DemoIssueItemSecondaryBinding(@NonNull LinearLayout rootView,
      @NonNull Button demoIssueBtn, @NonNull CardView issueItemContainer,
      @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull DSFitFolderImageView issueItemImg, @NonNull FrameLayout issueItemImgContainer,
      @NonNull FrameLayout issueItemUpdate) {
    this.rootView = rootView;
    this.demoIssueBtn = demoIssueBtn;
    this.issueItemContainer = issueItemContainer;
    this.issueItemDownloadProgressBar = issueItemDownloadProgressBar;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemUpdate = issueItemUpdate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DemoIssueItemSecondaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemoIssueItemSecondaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent contributes layout params only. Attaching is left to the addView call so bind
    // always receives the inflated root itself.
    View root = inflater.inflate(R.layout.demo_issue_item_secondary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemoIssueItemSecondaryBinding bind(@NonNull View rootView) {
    // The last ID assigned before a break is the one reported, so a maintainer can tell which
    // lookup failed.
    int id;
    missingId: {
      id = R.id.demoIssueBtn;
      Button demoIssueBtn = rootView.findViewById(id);
      if (demoIssueBtn == null) {
        break missingId;
      }

      id = R.id.issueItemContainer;
      CardView issueItemContainer = rootView.findViewById(id);
      if (issueItemContainer == null) {
        break missingId;
      }

      id = R.id.issueItemDownloadProgressBar;
      ProgressBar issueItemDownloadProgressBar = rootView.findViewById(id);
      if (issueItemDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.issueItemImg;
      DSFitFolderImageView issueItemImg = rootView.findViewById(id);
      if (issueItemImg == null) {
        break missingId;
      }

      id = R.id.issueItemImgContainer;
      FrameLayout issueItemImgContainer = rootView.findViewById(id);
      if (issueItemImgContainer == null) {
        break missingId;
      }

      id = R.id.issueItemUpdate;
      FrameLayout issueItemUpdate = rootView.findViewById(id);
      if (issueItemUpdate == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new DemoIssueItemSecondaryBinding((LinearLayout) rootView, demoIssueBtn, issueItemContainer, issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemUpdate);
    }
    // For example, with every view present except issueItemUpdate, id ends as
    // R.id.issueItemUpdate, and the exception names that resource.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
