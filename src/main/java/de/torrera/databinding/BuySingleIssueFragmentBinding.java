/*
 * Holds typed references to the views of the buy_single_issue_fragment layout, whose root is a
 * LinearLayout with buy and preview buttons, an issue card with image, title, progress bar and
 * update view, and two status texts. The inflate overloads create the view tree and pass its root
 * to bind, which resolves each child by id in a fixed order. Ten children are required, and bind
 * throws if any is absent. The container layout and the description are looked up but may be null,
 * so code that uses them must check first.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.dimenscaled.DSFitFolderImageView;

import de.torrera.R;

public final class BuySingleIssueFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buyPreviewBtn;

  @NonNull
  public final Button buySingleBtn;

  @NonNull
  public final CardView issueItemContainer;

  /**
   * Nullable because bind stores whatever the lookup returns: null when the inflated layout has no
   * view with this id.
   */
  @Nullable
  public final RelativeLayout issueItemContainerLayout;

  /**
   * Same rule as issueItemContainerLayout: bind does not check this one, so it may be null.
   */
  @Nullable
  public final FrameLayout issueItemDescription;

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

  @NonNull
  public final TextView singleIssueLoggedInNoPermission;

  @NonNull
  public final TextView singleIssueNotLoggedIn;

  private BuySingleIssueFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button buyPreviewBtn,
      @NonNull Button buySingleBtn, @NonNull CardView issueItemContainer,
      @Nullable RelativeLayout issueItemContainerLayout,
      @Nullable FrameLayout issueItemDescription,
      @NonNull ProgressBar issueItemDownloadProgressBar, @NonNull DSFitFolderImageView issueItemImg,
      @NonNull FrameLayout issueItemImgContainer, @NonNull TextView issueItemTitleTxt,
      @NonNull FrameLayout issueItemUpdate, @NonNull TextView singleIssueLoggedInNoPermission,
      @NonNull TextView singleIssueNotLoggedIn) {
    this.rootView = rootView;
    this.buyPreviewBtn = buyPreviewBtn;
    this.buySingleBtn = buySingleBtn;
    this.issueItemContainer = issueItemContainer;
    this.issueItemContainerLayout = issueItemContainerLayout;
    this.issueItemDescription = issueItemDescription;
    this.issueItemDownloadProgressBar = issueItemDownloadProgressBar;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemTitleTxt = issueItemTitleTxt;
    this.issueItemUpdate = issueItemUpdate;
    this.singleIssueLoggedInNoPermission = singleIssueLoggedInNoPermission;
    this.singleIssueNotLoggedIn = singleIssueNotLoggedIn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuySingleIssueFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's XML layout params are ignored and the view is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BuySingleIssueFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching keeps the returned view the LinearLayout root that bind casts;
    // attaching happens separately below, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.buy_single_issue_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BuySingleIssueFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block sends every missing required view to one exit path; id keeps the id that
    // was being resolved when the break happened.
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

      id = R.id.issueItemContainer;
      CardView issueItemContainer = rootView.findViewById(id);
      if (issueItemContainer == null) {
        break missingId;
      }

      // Neither this lookup nor the next is followed by a null check, so both optional views go to
      // the constructor as found. Overwriting id here has no effect on error reporting, because
      // the next required lookup sets it again before any break.
      id = R.id.issueItemContainerLayout;
      RelativeLayout issueItemContainerLayout = rootView.findViewById(id);

      id = R.id.issueItemDescription;
      FrameLayout issueItemDescription = rootView.findViewById(id);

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

      // Casting requires the view passed to bind to be a LinearLayout; a root of another type
      // fails here with ClassCastException rather than the missing-view message.
      return new BuySingleIssueFragmentBinding((LinearLayout) rootView,
          buyPreviewBtn, buySingleBtn, issueItemContainer, issueItemContainerLayout,
          issueItemDescription, issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer,
          issueItemTitleTxt, issueItemUpdate, singleIssueLoggedInNoPermission,
          singleIssueNotLoggedIn);
    }
    // Example: if only singleIssueNotLoggedIn is absent, id still equals
    // R.id.singleIssueNotLoggedIn, and getResourceName yields a name of the form
    // package:id/singleIssueNotLoggedIn, which is appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
