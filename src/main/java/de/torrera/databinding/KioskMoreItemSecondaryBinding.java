/*
 * Binds the views of the kiosk_more_item_secondary layout to typed fields, with the same six child
 * ids and types as the main item binding. Callers either use inflate, which builds the tree and
 * then calls bind, or call bind directly on a view that is already inflated. bind checks each
 * child in turn and either returns a binding with all fields non-null or throws a
 * NullPointerException that carries the resource name of the first id it could not find.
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

import com.obnomex.uilib.dimenscaled.DSFitFolderImageView;

import de.torrera.R;

public final class KioskMoreItemSecondaryBinding implements ViewBinding {
  /**
   * Returned by getRoot and typed as RelativeLayout, the root view of kiosk_more_item_secondary.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CardView issueItemContainer;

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
   * Only bind calls this constructor, and only after every lookup has succeeded.
   */
  private KioskMoreItemSecondaryBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView issueItemContainer, @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull DSFitFolderImageView issueItemImg, @NonNull FrameLayout issueItemImgContainer,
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
  public static KioskMoreItemSecondaryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached root without parent-based layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskMoreItemSecondaryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is required here because with true the inflater would return the parent, so bind would
    // look up children in the parent's tree instead of this item's.
    View root = inflater.inflate(R.layout.kiosk_more_item_secondary, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent is assumed to be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskMoreItemSecondaryBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the error message below names the id that was just looked up.
    int id;
    // A break from this labeled block skips the constructor call and falls through to the error
    // path after it.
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
      // Cast to DSFitFolderImageView as it stands, so the layout must place a view of that class,
      // or a subclass, under this id.
      DSFitFolderImageView issueItemImg = (DSFitFolderImageView) rootView.findViewById(id);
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

      // Casting rootView to RelativeLayout ties this binding to a layout whose root is a
      // RelativeLayout.
      return new KioskMoreItemSecondaryBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemTitleTxt,
          issueItemUpdate);
    }
    // Builds the message from the resource name of the failing id, for example the name of
    // issueItemUpdate if only that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
