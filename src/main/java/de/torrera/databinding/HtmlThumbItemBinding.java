/*
 * Binds one thumbnail entry: a BoundedFrameLayout root holding a FitFolderImageView, a title
 * TextView and an image-container FrameLayout. inflate builds the tree, and bind resolves the
 * three ids in order, throwing with the resource name of the first one missing. With a parent and
 * attachToParent false, the root gets the parent's layout params without being added to it.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.uilib.FitFolderImageView;

import de.torrera.R;
import de.torrera.gui.BoundedFrameLayout;

public final class HtmlThumbItemBinding implements ViewBinding {
  @NonNull
  private final BoundedFrameLayout rootView;

  @NonNull
  public final FitFolderImageView htmlThumbItemImg;

  @NonNull
  public final TextView htmlThumbItemTitle;

  @NonNull
  public final FrameLayout thumbItemImgContainer;

  private HtmlThumbItemBinding(@NonNull BoundedFrameLayout rootView,
      @NonNull FitFolderImageView htmlThumbItemImg, @NonNull TextView htmlThumbItemTitle,
      @NonNull FrameLayout thumbItemImgContainer) {
    this.rootView = rootView;
    this.htmlThumbItemImg = htmlThumbItemImg;
    this.htmlThumbItemTitle = htmlThumbItemTitle;
    this.thumbItemImgContainer = thumbItemImgContainer;
  }

  @Override
  @NonNull
  public BoundedFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlThumbItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlThumbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; the parent, when given, only supplies
    // layout params. The addView step below requires a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.html_thumb_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlThumbItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.htmlThumbItemImg;
      // The result is cast to FitFolderImageView, so a different view type under this id throws
      // ClassCastException.
      FitFolderImageView htmlThumbItemImg = rootView.findViewById(id);
      if (htmlThumbItemImg == null) {
        break missingId;
      }

      id = R.id.htmlThumbItemTitle;
      TextView htmlThumbItemTitle = rootView.findViewById(id);
      if (htmlThumbItemTitle == null) {
        break missingId;
      }

      id = R.id.thumbItemImgContainer;
      FrameLayout thumbItemImgContainer = rootView.findViewById(id);
      if (thumbItemImgContainer == null) {
        break missingId;
      }

      // rootView must be a BoundedFrameLayout, or this cast throws.
      return new HtmlThumbItemBinding((BoundedFrameLayout) rootView, htmlThumbItemImg,
          htmlThumbItemTitle, thumbItemImgContainer);
    }
    // id names whichever of the three lookups returned null first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
