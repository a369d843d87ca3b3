/*
 * Wraps the inflated preview_issue_item layout: a RelativeLayout root holding a card view, an
 * image view, an image container, title text, a download progress bar and an update frame. inflate
 * creates the layout and passes its root to bind. bind looks up all six child views in a fixed
 * order, and the first one not found stops the lookups and raises an exception naming its id. The
 * two preview bindings in this package call bind on an included subtree, so the same checks run
 * inside their own bind.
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

import de.torrera.R;

/**
 * Every view field is non-null, because an instance is built only after all six lookups succeed.
 */
public final class PreviewIssueItemBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView issueItemContainer;

  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  /**
   * Typed as a plain View, so any view class under this id is accepted.
   */
  @NonNull
  public final View issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final TextView issueItemTitleTxt;

  @NonNull
  public final FrameLayout issueItemUpdate;

  private PreviewIssueItemBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView issueItemContainer, @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull View issueItemImg, @NonNull FrameLayout issueItemImgContainer,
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
  public static PreviewIssueItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewIssueItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the layout root for bind, even when the
    // root is then added to the parent.
    View root = inflater.inflate(R.layout.preview_issue_item, parent, false);
    // A true flag with a null parent fails at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewIssueItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, and id is updated before each one, so the error path reports the
    // first missing view. For example, with the card and progress bar present but no image view,
    // the message names issueItemImg.
    missingId: {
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
      View issueItemImg = rootView.findViewById(id);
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

      // The layout root must be a RelativeLayout, otherwise the cast throws ClassCastException.
      return new PreviewIssueItemBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemTitleTxt,
          issueItemUpdate);
    }
    // Only the break statements reach here; the id resource name is resolved for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
