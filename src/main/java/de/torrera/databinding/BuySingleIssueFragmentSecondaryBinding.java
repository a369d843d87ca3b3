/*
 * Binds the views of buy_single_issue_fragment_secondary, a RelativeLayout with the same twelve
 * child ids as the main variant. The only type difference is the issue card, which is a plain
 * FrameLayout here instead of a CardView. inflate builds the tree and passes its root to bind.
 * bind resolves the children in a fixed order and returns a binding only when all twelve are
 * found; otherwise it throws with the resource name of the first missing id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.dimenscaled.DSFitFolderImageView;

import de.torrera.R;

public final class BuySingleIssueFragmentSecondaryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button buyPreviewBtn;

  @NonNull
  public final Button buySingleBtn;

  /**
   * A plain FrameLayout in this layout, so CardView-only features available on the main variant's
   * card cannot be used through this field.
   */
  @NonNull
  public final FrameLayout issueItemContainer;

  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  @NonNull
  public final DSFitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final TextView issueItemTitleTxt;

  @NonNull
  public final FrameLayout issueItemUpdate;

  /**
   * Required, like every child in this binding; there are no nullable fields here.
   */
  @NonNull
  public final LinearLayout singleIssueDescriptionItemContainer;

  @NonNull
  public final TextView singleIssueLoggedInNoPermission;

  @NonNull
  public final TextView singleIssueNotLoggedIn;

  @NonNull
  public final TextView singleIssuesTitle;

  private BuySingleIssueFragmentSecondaryBinding(@NonNull RelativeLayout rootView,
      @NonNull Button buyPreviewBtn, @NonNull Button buySingleBtn,
      @NonNull FrameLayout issueItemContainer, @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull DSFitFolderImageView issueItemImg, @NonNull FrameLayout issueItemImgContainer,
      @NonNull TextView issueItemTitleTxt, @NonNull FrameLayout issueItemUpdate,
      @NonNull LinearLayout singleIssueDescriptionItemContainer,
      @NonNull TextView singleIssueLoggedInNoPermission, @NonNull TextView singleIssueNotLoggedIn,
      @NonNull TextView singleIssuesTitle) {
    this.rootView = rootView;
    this.buyPreviewBtn = buyPreviewBtn;
    this.buySingleBtn = buySingleBtn;
    this.issueItemContainer = issueItemContainer;
    this.issueItemDownloadProgressBar = issueItemDownloadProgressBar;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemTitleTxt = issueItemTitleTxt;
    this.issueItemUpdate = issueItemUpdate;
    this.singleIssueDescriptionItemContainer = singleIssueDescriptionItemContainer;
    this.singleIssueLoggedInNoPermission = singleIssueLoggedInNoPermission;
    this.singleIssueNotLoggedIn = singleIssueNotLoggedIn;
    this.singleIssuesTitle = singleIssuesTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuySingleIssueFragmentSecondaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent: layout params declared on the XML root are not applied, and the returned
    // view is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuySingleIssueFragmentSecondaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's RelativeLayout root rather than
    // parent, which is what bind casts. When attachToParent is true the root is added afterwards,
    // so parent must not be null then.
    View root = inflater.inflate(R.layout.buy_single_issue_fragment_secondary, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuySingleIssueFragmentSecondaryBinding bind(@NonNull View rootView) {
    int id;
    // Every required lookup first stores its id in id, so a break leaves the missing child's id
    // available after the block.
    missingId: {
      id = R.id.buyPreviewBtn;
      Button buyPreviewBtn = rootView.findViewById(id);
      if (buyPreviewBtn == null) {
        break missingId;
      }

      id = R.id.buySingleBtn;
      Button buySingleBtn = rootView.findViewById(id);
      if (buySingleBtn == null) {
        break missingId;
      }

      // This lookup expects a FrameLayout; the main layout's CardView under the same id would also
      // satisfy it, since CardView is a FrameLayout subclass.
      id = R.id.issueItemContainer;
      FrameLayout issueItemContainer = rootView.findViewById(id);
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

      id = R.id.issueItemTitleTxt;
      TextView issueItemTitleTxt = rootView.findViewById(id);
      if (issueItemTitleTxt == null) {
        break missingId;
      }

      id = R.id.issueItemUpdate;
      FrameLayout issueItemUpdate = rootView.findViewById(id);
      if (issueItemUpdate == null) {
        break missingId;
      }

      id = R.id.singleIssueDescriptionItemContainer;
      LinearLayout singleIssueDescriptionItemContainer = rootView.findViewById(id);
      if (singleIssueDescriptionItemContainer == null) {
        break missingId;
      }

      id = R.id.singleIssueLoggedInNoPermission;
      TextView singleIssueLoggedInNoPermission = rootView.findViewById(id);
      if (singleIssueLoggedInNoPermission == null) {
        break missingId;
      }

      id = R.id.singleIssueNotLoggedIn;
      TextView singleIssueNotLoggedIn = rootView.findViewById(id);
      if (singleIssueNotLoggedIn == null) {
        break missingId;
      }

      id = R.id.singleIssuesTitle;
      TextView singleIssuesTitle = rootView.findViewById(id);
      if (singleIssuesTitle == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout for this cast; otherwise ClassCastException is thrown
      // here instead of the missing-view error.
      return new BuySingleIssueFragmentSecondaryBinding((RelativeLayout) rootView, buyPreviewBtn,
          buySingleBtn, issueItemContainer, issueItemDownloadProgressBar, issueItemImg,
          issueItemImgContainer, issueItemTitleTxt, issueItemUpdate,
          singleIssueDescriptionItemContainer, singleIssueLoggedInNoPermission,
          singleIssueNotLoggedIn, singleIssuesTitle);
    }
    // Example: if issueItemImg and singleIssuesTitle are both missing, the break at issueItemImg
    // comes first, so the message names only the id issueItemImg, in the form
    // package:id/issueItemImg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
