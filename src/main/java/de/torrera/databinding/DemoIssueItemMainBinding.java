/*
 * Wraps the main demo issue item layout: a button, a card container, a progress bar, an image view
 * and two frame layouts, all required. inflate inflates the layout unattached, optionally adds it
 * to the parent, then hands the root to bind. bind checks six IDs in a fixed order and throws,
 * naming the first one absent. The field names and lookup IDs match DemoIssueItemSecondaryBinding
 * exactly; only the inflated layout resource differs.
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

public final class DemoIssueItemMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button demoIssueBtn;

  @NonNull
  public final CardView issueItemContainer;

  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  /**
   * findViewById returns whatever view carries this ID, and the assignment casts it. A view of
   * another class under issueItemImg fails with ClassCastException rather than with the
   * missing-view exception.
   */
  @NonNull
  public final DSFitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final FrameLayout issueItemUpdate;

  private DemoIssueItemMainBinding(@NonNull LinearLayout rootView, @NonNull Button demoIssueBtn,
      @NonNull CardView issueItemContainer, @NonNull ProgressBar issueItemDownloadProgressBar,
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
  public static DemoIssueItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemoIssueItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root the parent's layout params.
    // The explicit addView below does the attaching when attachToParent is true.
    View root = inflater.inflate(R.layout.demo_issue_item_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemoIssueItemMainBinding bind(@NonNull View rootView) {
    // Tracks the ID under lookup so the exception names the right view. The lookups run in the
    // order button, card, progress bar, image, image container, update frame.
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

      // Requires a LinearLayout root; any other root type fails this cast.
      return new DemoIssueItemMainBinding((LinearLayout) rootView, demoIssueBtn, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemUpdate);
    }
    // For example, if the first three views resolve but issueItemImg does not, the block breaks
    // with id equal to R.id.issueItemImg, and that name appears in the message.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
