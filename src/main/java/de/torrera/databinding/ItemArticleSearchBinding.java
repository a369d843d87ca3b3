/*
 * Binds the views of one R.layout.item_article_search row to typed fields. inflate inflates the
 * layout and calls bind. bind requires six views and treats the guideline as optional, so the same
 * class serves layout variants that leave it out. A missing required view stops bind with a
 * NullPointerException naming that id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ItemArticleSearchBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView articleContent;

  @NonNull
  public final TextView articleDateInfo;

  @NonNull
  public final ImageView articleImage;

  @NonNull
  public final TextView articleOverline;

  @NonNull
  public final TextView articleTitle;

  @NonNull
  public final View divider;

  /**
   * Null when the inflated variant has no guideline, so callers must check it before use.
   */
  @Nullable
  public final Guideline guideline;

  private ItemArticleSearchBinding(@NonNull View rootView, @NonNull TextView articleContent,
      @NonNull TextView articleDateInfo, @NonNull ImageView articleImage,
      @NonNull TextView articleOverline, @NonNull TextView articleTitle, @NonNull View divider,
      @Nullable Guideline guideline) {
    this.rootView = rootView;
    this.articleContent = articleContent;
    this.articleDateInfo = articleDateInfo;
    this.articleImage = articleImage;
    this.articleOverline = articleOverline;
    this.articleTitle = articleTitle;
    this.divider = divider;
    this.guideline = guideline;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArticleSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemArticleSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToParent set to false. When an attach is asked for, it is a separate
    // addView on the parent, which must then be non-null.
    View root = inflater.inflate(R.layout.item_article_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArticleSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.articleContent;
      TextView articleContent = rootView.findViewById(id);
      if (articleContent == null) {
        break missingId;
      }

      id = R.id.articleDateInfo;
      TextView articleDateInfo = rootView.findViewById(id);
      if (articleDateInfo == null) {
        break missingId;
      }

      id = R.id.articleImage;
      ImageView articleImage = rootView.findViewById(id);
      if (articleImage == null) {
        break missingId;
      }

      id = R.id.articleOverline;
      TextView articleOverline = rootView.findViewById(id);
      if (articleOverline == null) {
        break missingId;
      }

      id = R.id.articleTitle;
      TextView articleTitle = rootView.findViewById(id);
      if (articleTitle == null) {
        break missingId;
      }

      // divider is kept as a plain View, so a view of any type with this id satisfies the lookup.
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // Optional: not present in every layout variant.
      Guideline guideline = rootView.findViewById(R.id.guideline);

      // The root is passed without a cast, so any root view type is accepted. The guideline lookup
      // never sets id, so a missing guideline cannot lead to the exception below.
      return new ItemArticleSearchBinding(rootView, articleContent, articleDateInfo, articleImage,
          articleOverline, articleTitle, divider, guideline);
    }
    // For example, if articleTitle is missing, the lookups for articleContent through
    // articleOverline succeed and the message names R.id.articleTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
