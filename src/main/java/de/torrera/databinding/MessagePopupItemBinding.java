/*
 * Binds the message_popup_item layout to typed fields for a card container, a download progress
 * bar, an image, an image container, a title and an update frame. inflate builds the tree and
 * calls bind, which looks up all six children in order and returns a binding only if every one is
 * found. Otherwise it throws a NullPointerException naming the first missing id.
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

public final class MessagePopupItemBinding implements ViewBinding {
  /**
   * Root of the popup item, returned by getRoot as a RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView issueItemContainer;

  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  /**
   * Typed as FitFolderImageView, not the DSFitFolderImageView used by the kiosk item bindings,
   * although the id is the same.
   */
  @NonNull
  public final FitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final TextView issueItemTitleTxt;

  @NonNull
  public final FrameLayout issueItemUpdate;

  /**
   * Private, so every instance comes from bind with all six views present.
   */
  private MessagePopupItemBinding(@NonNull RelativeLayout rootView,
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
  public static MessagePopupItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root keeps only the layout params its own attributes yield, and it
    // stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagePopupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater's return value as the popup item's root. Passing true would return
    // the parent and send the wrong view to bind.
    View root = inflater.inflate(R.layout.message_popup_item, parent, false);
    if (attachToParent) {
      // The parent must be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagePopupItemBinding bind(@NonNull View rootView) {
    // Set just before each lookup so that, on failure, it identifies the view that was not found.
    int id;
    // Leaving this block by break is the only way to reach the throw, because the block otherwise
    // ends in a return.
    missingId: {
      id = R.id.issueItemContainer;
      CardView issueItemContainer = (CardView) rootView.findViewById(id);
      if (issueItemContainer == null) {
        break missingId;
      }

      id = R.id.issueItemDownloadProgressBar;
      ProgressBar issueItemDownloadProgressBar = (ProgressBar) rootView.findViewById(id);
      if (issueItemDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.issueItemImg;
      // The view under issueItemImg must be a FitFolderImageView or a subclass, or this cast
      // throws ClassCastException.
      FitFolderImageView issueItemImg = (FitFolderImageView) rootView.findViewById(id);
      if (issueItemImg == null) {
        break missingId;
      }

      id = R.id.issueItemImgContainer;
      FrameLayout issueItemImgContainer = (FrameLayout) rootView.findViewById(id);
      if (issueItemImgContainer == null) {
        break missingId;
      }

      id = R.id.issueItemTitleTxt;
      TextView issueItemTitleTxt = (TextView) rootView.findViewById(id);
      if (issueItemTitleTxt == null) {
        break missingId;
      }

      id = R.id.issueItemUpdate;
      FrameLayout issueItemUpdate = (FrameLayout) rootView.findViewById(id);
      if (issueItemUpdate == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, which the layout's root element must match.
      return new MessagePopupItemBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemTitleTxt,
          issueItemUpdate);
    }
    // The resource name, in package:type/entry form, goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
