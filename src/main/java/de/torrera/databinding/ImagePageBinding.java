/*
 * Binds one image page: a ConstraintLayout root with a background FrameLayout, a description
 * FrameLayout and TextView, a GestureImageView from the gestures library and a ProgressBar.
 * inflate produces the tree, and bind looks up the five ids in a fixed order. It builds the
 * binding only when all five are present and otherwise throws with the resource name of the first
 * missing id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.alexvasilkov.gestures.views.GestureImageView;

import de.torrera.R;

public final class ImagePageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout imageBackgroundView;

  @NonNull
  public final FrameLayout imageDescriptionLayout;

  @NonNull
  public final TextView imageDescriptionTextView;

  @NonNull
  public final GestureImageView imageImageView;

  @NonNull
  public final ProgressBar imageLoadingView;

  /**
   * Private; bind calls it only after each of the five lookups has returned a non-null view.
   */
  private ImagePageBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout imageBackgroundView, @NonNull FrameLayout imageDescriptionLayout,
      @NonNull TextView imageDescriptionTextView, @NonNull GestureImageView imageImageView,
      @NonNull ProgressBar imageLoadingView) {
    this.rootView = rootView;
    this.imageBackgroundView = imageBackgroundView;
    this.imageDescriptionLayout = imageDescriptionLayout;
    this.imageDescriptionTextView = imageDescriptionTextView;
    this.imageImageView = imageImageView;
    this.imageLoadingView = imageLoadingView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImagePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImagePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach in every case. With attachToParent false no parent is
    // needed; when it is true, the parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.image_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImagePageBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so on a break it identifies the view that was missing.
    int id;
    missingId: {
      id = R.id.image_BackgroundView;
      FrameLayout imageBackgroundView = rootView.findViewById(id);
      if (imageBackgroundView == null) {
        break missingId;
      }

      id = R.id.image_DescriptionLayout;
      FrameLayout imageDescriptionLayout = rootView.findViewById(id);
      if (imageDescriptionLayout == null) {
        break missingId;
      }

      id = R.id.image_DescriptionTextView;
      TextView imageDescriptionTextView = rootView.findViewById(id);
      if (imageDescriptionTextView == null) {
        break missingId;
      }

      id = R.id.image_ImageView;
      // The lookup result is cast to GestureImageView, so a plain ImageView with this id throws
      // ClassCastException.
      GestureImageView imageImageView = rootView.findViewById(id);
      if (imageImageView == null) {
        break missingId;
      }

      id = R.id.image_LoadingView;
      ProgressBar imageLoadingView = rootView.findViewById(id);
      if (imageLoadingView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root.
      return new ImagePageBinding((ConstraintLayout) rootView, imageBackgroundView,
          imageDescriptionLayout, imageDescriptionTextView, imageImageView, imageLoadingView);
    }
    // The exception text carries the resource name, so the message shows the missing view's name
    // instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
