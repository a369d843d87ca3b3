/*
 * Collects the eleven required views of one archive item layout into final fields, with a
 * PercentRelativeLayout as the root. As in the other bindings in this package, inflate loads the
 * layout, optionally attaches it, and bind looks up each child by ID in a fixed order. Every field
 * is required, so bind either returns a fully populated object or throws a NullPointerException
 * naming the first view it could not find.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.FitFolderImageView;

import de.torrera.R;
import de.torrera.gui.BoundedFrameLayout;

public final class ArchiveItemBinding implements ViewBinding {
  @NonNull
  private final PercentRelativeLayout rootView;

  @NonNull
  public final CardView issueItemContainer;

  @NonNull
  public final ImageView issueItemDownload;

  @NonNull
  public final ProgressBar issueItemDownloadProgressBar;

  @NonNull
  public final FrameLayout issueItemEditingOverlay;

  @NonNull
  public final FitFolderImageView issueItemImg;

  @NonNull
  public final FrameLayout issueItemImgContainer;

  @NonNull
  public final CheckBox issueItemLock;

  @NonNull
  public final BoundedFrameLayout issueItemLockLayout;

  @NonNull
  public final FrameLayout issueItemNotEditingOverlay;

  @NonNull
  public final TextView issueItemTitleTxt;

  @NonNull
  public final FrameLayout issueItemUpdate;

  /**
   * Only reachable from bind, which has verified that each of the eleven views exists and that the
   * root is a PercentRelativeLayout.
   */
  private ArchiveItemBinding(@NonNull PercentRelativeLayout rootView,
      @NonNull CardView issueItemContainer, @NonNull ImageView issueItemDownload,
      @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull FrameLayout issueItemEditingOverlay, @NonNull FitFolderImageView issueItemImg,
      @NonNull FrameLayout issueItemImgContainer, @NonNull CheckBox issueItemLock,
      @NonNull BoundedFrameLayout issueItemLockLayout,
      @NonNull FrameLayout issueItemNotEditingOverlay, @NonNull TextView issueItemTitleTxt,
      @NonNull FrameLayout issueItemUpdate) {
    this.rootView = rootView;
    this.issueItemContainer = issueItemContainer;
    this.issueItemDownload = issueItemDownload;
    this.issueItemDownloadProgressBar = issueItemDownloadProgressBar;
    this.issueItemEditingOverlay = issueItemEditingOverlay;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemLock = issueItemLock;
    this.issueItemLockLayout = issueItemLockLayout;
    this.issueItemNotEditingOverlay = issueItemNotEditingOverlay;
    this.issueItemTitleTxt = issueItemTitleTxt;
    this.issueItemUpdate = issueItemUpdate;
  }

  @Override
  @NonNull
  public PercentRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params at this point; adding happens separately so the
    // binding is built the same way whether or not it is attached.
    View root = inflater.inflate(R.layout.archive_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveItemBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first; a null result breaks out with id still pointing at that view,
    // which the exception message then reports.
    missingId: {
      id = R.id.issueItemContainer;
      CardView issueItemContainer = rootView.findViewById(id);
      if (issueItemContainer == null) {
        break missingId;
      }

      id = R.id.issueItemDownload;
      ImageView issueItemDownload = rootView.findViewById(id);
      if (issueItemDownload == null) {
        break missingId;
      }

      id = R.id.issueItemDownloadProgressBar;
      ProgressBar issueItemDownloadProgressBar = rootView.findViewById(id);
      if (issueItemDownloadProgressBar == null) {
        break missingId;
      }

      id = R.id.issueItemEditingOverlay;
      FrameLayout issueItemEditingOverlay = rootView.findViewById(id);
      if (issueItemEditingOverlay == null) {
        break missingId;
      }

      id = R.id.issueItemImg;
      // findViewById is generic, so the result is cast to the custom image view type on
      // assignment; a view with this ID but another class raises ClassCastException instead of
      // yielding null.
      FitFolderImageView issueItemImg = rootView.findViewById(id);
      if (issueItemImg == null) {
        break missingId;
      }

      id = R.id.issueItemImgContainer;
      FrameLayout issueItemImgContainer = rootView.findViewById(id);
      if (issueItemImgContainer == null) {
        break missingId;
      }

      id = R.id.issueItemLock;
      CheckBox issueItemLock = rootView.findViewById(id);
      if (issueItemLock == null) {
        break missingId;
      }

      id = R.id.issueItemLockLayout;
      // The same assignment cast applies to this custom layout type: a mismatched view class fails
      // with ClassCastException, not with the missing-view exception.
      BoundedFrameLayout issueItemLockLayout = rootView.findViewById(id);
      if (issueItemLockLayout == null) {
        break missingId;
      }

      id = R.id.issueItemNotEditingOverlay;
      FrameLayout issueItemNotEditingOverlay = rootView.findViewById(id);
      if (issueItemNotEditingOverlay == null) {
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

      // Casting the root here means a layout whose top-level view is not a PercentRelativeLayout
      // fails with ClassCastException after all children were found.
      return new ArchiveItemBinding((PercentRelativeLayout) rootView, issueItemContainer,
          issueItemDownload, issueItemDownloadProgressBar, issueItemEditingOverlay, issueItemImg,
          issueItemImgContainer, issueItemLock, issueItemLockLayout, issueItemNotEditingOverlay,
          issueItemTitleTxt, issueItemUpdate);
    }
    // Only reached after a break, when id holds the ID of the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
