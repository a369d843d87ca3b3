/*
 * Wraps the article item layout: a FrameLayout root holding two CheckedTextViews, both required.
 * inflate inflates the layout without attaching it, adds it to the parent on request, then calls
 * bind. bind resolves the overline view first and then the title view, and throws naming whichever
 * one is missing first.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlIndexArticleItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A CheckedTextView, so it carries a checked state in addition to its text.
   */
  @NonNull
  public final CheckedTextView htmlIndexArticleOverlineTextView;

  @NonNull
  public final CheckedTextView htmlIndexArticleTitleTextView;

  private HtmlIndexArticleItemBinding(@NonNull FrameLayout rootView,
      @NonNull CheckedTextView htmlIndexArticleOverlineTextView,
      @NonNull CheckedTextView htmlIndexArticleTitleTextView) {
    this.rootView = rootView;
    this.htmlIndexArticleOverlineTextView = htmlIndexArticleOverlineTextView;
    this.htmlIndexArticleTitleTextView = htmlIndexArticleTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlIndexArticleItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlIndexArticleItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; the explicit addView below attaches the root when
    // asked.
    View root = inflater.inflate(R.layout.html_index_article_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlIndexArticleItemBinding bind(@NonNull View rootView) {
    // Remembers the current lookup, so the exception names the overline ID if both views are
    // missing, since that lookup runs first.
    int id;
    missingId: {
      id = R.id.htmlIndexArticleOverlineTextView;
      CheckedTextView htmlIndexArticleOverlineTextView = rootView.findViewById(id);
      if (htmlIndexArticleOverlineTextView == null) {
        break missingId;
      }

      id = R.id.htmlIndexArticleTitleTextView;
      CheckedTextView htmlIndexArticleTitleTextView = rootView.findViewById(id);
      if (htmlIndexArticleTitleTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout or the cast throws ClassCastException.
      return new HtmlIndexArticleItemBinding((FrameLayout) rootView,
          htmlIndexArticleOverlineTextView, htmlIndexArticleTitleTextView);
    }
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
