/*
 * Binds the pinboard_article_item layout, a FrameLayout root holding eleven named views: layered
 * layouts, an image with its progress indicator, and three CheckedTextViews. A caller either
 * inflates the layout, which goes through bind, or binds an existing tree such as a recycled item
 * view. bind looks up the views in a fixed order and returns a fully populated, immutable set of
 * references. It throws as soon as one id has no view, so callers never see a partly filled
 * binding.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class PinboardArticleItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * This and the other public fields are set once in the constructor and never change, so each
   * stays tied to the one view tree bind was given.
   */
  @NonNull
  public final FrameLayout pinboardArticleBackground;

  @NonNull
  public final FrameLayout pinboardArticleContentLayout;

  @NonNull
  public final FrameLayout pinboardArticleEditingOverlay;

  @NonNull
  public final FrameLayout pinboardArticleEditingView;

  @NonNull
  public final ConstraintLayout pinboardArticleForeground;

  @NonNull
  public final FrameLayout pinboardArticleImageLayout;

  @NonNull
  public final ProgressBar pinboardArticleImageProgressView;

  @NonNull
  public final ImageView pinboardArticleImageView;

  /**
   * The three text views are typed as CheckedTextView, so callers get its checked state along with
   * the text.
   */
  @NonNull
  public final CheckedTextView pinboardArticleInfoTextView;

  @NonNull
  public final CheckedTextView pinboardArticleOverlineTextView;

  @NonNull
  public final CheckedTextView pinboardArticleTitleTextView;

  private PinboardArticleItemBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout pinboardArticleBackground,
      @NonNull FrameLayout pinboardArticleContentLayout,
      @NonNull FrameLayout pinboardArticleEditingOverlay,
      @NonNull FrameLayout pinboardArticleEditingView,
      @NonNull ConstraintLayout pinboardArticleForeground,
      @NonNull FrameLayout pinboardArticleImageLayout,
      @NonNull ProgressBar pinboardArticleImageProgressView,
      @NonNull ImageView pinboardArticleImageView,
      @NonNull CheckedTextView pinboardArticleInfoTextView,
      @NonNull CheckedTextView pinboardArticleOverlineTextView,
      @NonNull CheckedTextView pinboardArticleTitleTextView) {
    this.rootView = rootView;
    this.pinboardArticleBackground = pinboardArticleBackground;
    this.pinboardArticleContentLayout = pinboardArticleContentLayout;
    this.pinboardArticleEditingOverlay = pinboardArticleEditingOverlay;
    this.pinboardArticleEditingView = pinboardArticleEditingView;
    this.pinboardArticleForeground = pinboardArticleForeground;
    this.pinboardArticleImageLayout = pinboardArticleImageLayout;
    this.pinboardArticleImageProgressView = pinboardArticleImageProgressView;
    this.pinboardArticleImageView = pinboardArticleImageView;
    this.pinboardArticleInfoTextView = pinboardArticleInfoTextView;
    this.pinboardArticleOverlineTextView = pinboardArticleOverlineTextView;
    this.pinboardArticleTitleTextView = pinboardArticleTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinboardArticleItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root keeps only default layout params until some container adds
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinboardArticleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation, and parent is passed only so its LayoutParams
    // type is used for the root's layout attributes.
    View root = inflater.inflate(R.layout.pinboard_article_item, parent, false);
    if (attachToParent) {
      // Any call with attachToParent true needs a non-null parent, otherwise addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinboardArticleItemBinding bind(@NonNull View rootView) {
    // Shared by every lookup step, so when the block is left early it still holds the id that
    // failed.
    int id;
    missingId: {
      // The lookup order fixes which id is reported. If both pinboardArticleImageView and
      // pinboardArticleTitleTextView are absent, the message names the image view because it is
      // checked first.
      id = R.id.pinboardArticleBackground;
      FrameLayout pinboardArticleBackground = (FrameLayout) rootView.findViewById(id);
      if (pinboardArticleBackground == null) {
        break missingId;
      }

      id = R.id.pinboardArticleContentLayout;
      FrameLayout pinboardArticleContentLayout = (FrameLayout) rootView.findViewById(id);
      if (pinboardArticleContentLayout == null) {
        break missingId;
      }

      id = R.id.pinboardArticleEditingOverlay;
      FrameLayout pinboardArticleEditingOverlay = (FrameLayout) rootView.findViewById(id);
      if (pinboardArticleEditingOverlay == null) {
        break missingId;
      }

      id = R.id.pinboardArticleEditingView;
      FrameLayout pinboardArticleEditingView = (FrameLayout) rootView.findViewById(id);
      if (pinboardArticleEditingView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleForeground;
      // The cast needs the view with this id to be a ConstraintLayout, and any other type throws
      // ClassCastException instead of the missing-view error.
      ConstraintLayout pinboardArticleForeground = (ConstraintLayout) rootView.findViewById(id);
      if (pinboardArticleForeground == null) {
        break missingId;
      }

      id = R.id.pinboardArticleImageLayout;
      FrameLayout pinboardArticleImageLayout = (FrameLayout) rootView.findViewById(id);
      if (pinboardArticleImageLayout == null) {
        break missingId;
      }

      id = R.id.pinboardArticleImageProgressView;
      ProgressBar pinboardArticleImageProgressView = (ProgressBar) rootView.findViewById(id);
      if (pinboardArticleImageProgressView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleImageView;
      ImageView pinboardArticleImageView = (ImageView) rootView.findViewById(id);
      if (pinboardArticleImageView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleInfoTextView;
      // The view must be a CheckedTextView, and a plain TextView with this id fails the cast.
      CheckedTextView pinboardArticleInfoTextView = (CheckedTextView) rootView.findViewById(id);
      if (pinboardArticleInfoTextView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleOverlineTextView;
      CheckedTextView pinboardArticleOverlineTextView = (CheckedTextView) rootView.findViewById(id);
      if (pinboardArticleOverlineTextView == null) {
        break missingId;
      }

      id = R.id.pinboardArticleTitleTextView;
      CheckedTextView pinboardArticleTitleTextView = (CheckedTextView) rootView.findViewById(id);
      if (pinboardArticleTitleTextView == null) {
        break missingId;
      }

      // rootView must be a FrameLayout for this cast to succeed, a condition the id lookups above
      // do not check.
      return new PinboardArticleItemBinding((FrameLayout) rootView, pinboardArticleBackground,
          pinboardArticleContentLayout, pinboardArticleEditingOverlay, pinboardArticleEditingView,
          pinboardArticleForeground, pinboardArticleImageLayout, pinboardArticleImageProgressView,
          pinboardArticleImageView, pinboardArticleInfoTextView, pinboardArticleOverlineTextView,
          pinboardArticleTitleTextView);
    }
    // Only the break statements reach this point, and getResourceName converts the numeric id into
    // its package:type/entry name so the message shows which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though no null was dereferenced, so callers catching
    // missing views must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
