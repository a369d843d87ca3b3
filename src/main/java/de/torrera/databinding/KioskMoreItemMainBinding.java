/*
 * Binds the views of the kiosk_more_item_main layout to typed fields. inflate builds the view tree
 * and hands its root to bind, which looks up six required children by id and passes them to the
 * private constructor. The fields are final and set once, so each binding object points at one
 * inflated tree. A missing child stops binding with a NullPointerException that names the id which
 * was not found.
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

public final class KioskMoreItemMainBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, whose return type is narrowed to RelativeLayout so
   * callers need no cast.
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
   * Private, so instances only come from bind, which has already checked every argument for null.
   */
  private KioskMoreItemMainBinding(@NonNull RelativeLayout rootView,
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
  public static KioskMoreItemMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no layout params from a parent and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KioskMoreItemMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, because with true LayoutInflater
    // returns the parent instead of the inflated view and bind would search the wrong tree. The
    // parent is still given so the root's layout params are built for that parent.
    View root = inflater.inflate(R.layout.kiosk_more_item_main, parent, false);
    if (attachToParent) {
      // Attaching happens only after inflation, through the plain addView, which places the root
      // after the parent's existing children.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KioskMoreItemMainBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup, so when the block is left early it names exactly the
    // view that was not found.
    int id;
    // Each break jumps past the return to the throw below. The block can only end by returning or
    // breaking, so reaching the throw always means a required view was missing.
    missingId: {
      id = R.id.issueItemContainer;
      // The cast assumes the view with this id is a CardView. A view of another type fails with
      // ClassCastException, not the NullPointerException below.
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

      // rootView itself is cast to RelativeLayout, so a root of any other type throws
      // ClassCastException here.
      return new KioskMoreItemMainBinding((RelativeLayout) rootView, issueItemContainer,
          issueItemDownloadProgressBar, issueItemImg, issueItemImgContainer, issueItemTitleTxt,
          issueItemUpdate);
    }
    // getResourceName gives the full package:type/entry name of the id, which makes the message
    // more useful than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
