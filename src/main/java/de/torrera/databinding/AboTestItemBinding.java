/*
 * Inflates or wraps the abo_test_item layout and keeps typed references to its card container,
 * download progress bar, image, image container, title text and update frame. bind looks up the
 * six IDs in a fixed order from the root and throws on the first one absent, so the constructor
 * only ever receives found views. AboTestFragmentBinding uses bind on the view under its
 * aboTestItem ID, so this layout's checks also run whenever that screen is bound.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.FitFolderImageView;

import de.torrera.R;

public final class AboTestItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as CardView, so the view under this ID must be a CardView or a subclass.
   */
  @NonNull
  public final CardView issueItemContainer;

  /**
   * Must be a ProgressBar under issueItemDownloadProgressBar.
   */
  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  /**
   * Must be a FitFolderImageView; a plain ImageView under this ID fails the assignment with
   * ClassCastException.
   */
  @NonNull
  public final FitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final TextView issueItemTitleTxt;

  /**
   * A FrameLayout rather than a text or button view.
   */
  @NonNull
  public final FrameLayout issueItemUpdate;

  private AboTestItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView issueItemContainer, @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull FitFolderImageView issueItemImg, @NonNull FrameLayout issueItemImgContainer,
      @NonNull TextView issueItemTitleTxt, @NonNull FrameLayout issueItemUpdate) {
    this.rootView = rootView;
    this.issueItemContainer = issueItemContainer;
    this.issueItemDownloadProgressBar = issueItemDownloadProgressBar;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemTitleTxt = issueItemTitleTxt;
    this.issueItemUpdate = issueItemUpdate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboTestItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false return a detached view; its root layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboTestItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated unattached, then added below if asked, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.abo_test_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboTestItemBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.issueItemContainer;
      // Every lookup starts from the root and searches all descendants, so nesting between these
      // views, such as the image inside its container, is not checked.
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
      // The assignment casts the found view, so a view of another type under this ID throws
      // ClassCastException instead of the missing-view exception.
      FitFolderImageView issueItemImg = rootView.findViewById(id);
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

      // Reached only after all six lookups succeed; the remaining step that can fail is the
      // RelativeLayout cast of the root.
      return new AboTestItemBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemTitleTxt,
          issueItemUpdate);
    }
    // Example: with only issueItemImg absent, the container and progress bar are found, id ends as
    // R.id.issueItemImg and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
