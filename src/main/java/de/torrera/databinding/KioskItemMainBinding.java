/*
 * Binds the kiosk_item_main layout, whose root must be a RelativeLayout, to typed fields for a
 * CardView, a ProgressBar, a DSFitFolderImageView and two FrameLayouts. The inflate overloads
 * create the view tree and hand its root to bind. bind can also be called directly on a view
 * inflated elsewhere. Lookups run in field order and stop at the first missing ID, which is
 * reported by resource name in a NullPointerException.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.dimenscaled.DSFitFolderImageView;

import de.torrera.R;

public final class KioskItemMainBinding implements ViewBinding {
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
  public final FrameLayout issueItemUpdate;

  /**
   * The constructor is private, so bind is the only way to get an instance, and every field it
   * sets has passed a null check.
   */
  private KioskItemMainBinding(@NonNull RelativeLayout rootView,
      @NonNull CardView issueItemContainer, @NonNull ProgressBar issueItemDownloadProgressBar,
      @NonNull DSFitFolderImageView issueItemImg, @NonNull FrameLayout issueItemImgContainer,
      @NonNull FrameLayout issueItemUpdate) {
    this.rootView = rootView;
    this.issueItemContainer = issueItemContainer;
    this.issueItemDownloadProgressBar = issueItemDownloadProgressBar;
    this.issueItemImg = issueItemImg;
    this.issueItemImgContainer = issueItemImgContainer;
    this.issueItemUpdate = issueItemUpdate;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static KioskItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's own layout attributes are not turned into LayoutParams, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kiosk_item_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskItemMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // findViewById searches the root and its descendants, and its result is cast to the declared
    // type. A view with the right ID but another class therefore fails with ClassCastException
    // rather than reaching the null check.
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

      // The root cast is checked only after all five lookups succeed. A root of any other class
      // throws ClassCastException here instead of the missing-ID exception.
      return new KioskItemMainBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemUpdate);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
