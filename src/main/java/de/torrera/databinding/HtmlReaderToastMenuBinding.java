/*
 * Wraps an inflated toast-menu layout whose root is a LinearLayout and gives direct fields for its
 * three image buttons, its three text-size text views and the text-size container. Either inflate
 * overload builds the view tree and hands it to bind. bind looks up every child by id in a fixed
 * order and stops at the first one it cannot find. Callers then read fields instead of calling
 * findViewById again.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlReaderToastMenuBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton readerBookmarkBtn;

  @NonNull
  public final ImageButton readerShareBtn;

  @NonNull
  public final ImageButton readerTextSizeBtn;

  @NonNull
  public final TextView readerTextSizeLargeBtn;

  @NonNull
  public final LinearLayout readerTextSizeLayout;

  @NonNull
  public final TextView readerTextSizeMediumBtn;

  @NonNull
  public final TextView readerTextSizeSmallBtn;

  /**
   * Private, so instances come only from bind, which has already checked that none of these views
   * is null.
   */
  private HtmlReaderToastMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton readerBookmarkBtn, @NonNull ImageButton readerShareBtn,
      @NonNull ImageButton readerTextSizeBtn, @NonNull TextView readerTextSizeLargeBtn,
      @NonNull LinearLayout readerTextSizeLayout, @NonNull TextView readerTextSizeMediumBtn,
      @NonNull TextView readerTextSizeSmallBtn) {
    this.rootView = rootView;
    this.readerBookmarkBtn = readerBookmarkBtn;
    this.readerShareBtn = readerShareBtn;
    this.readerTextSizeBtn = readerTextSizeBtn;
    this.readerTextSizeLargeBtn = readerTextSizeLargeBtn;
    this.readerTextSizeLayout = readerTextSizeLayout;
    this.readerTextSizeMediumBtn = readerTextSizeMediumBtn;
    this.readerTextSizeSmallBtn = readerTextSizeSmallBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderToastMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderToastMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed here even when attaching, so the parent only supplies layout params. The
    // explicit addView below does the attaching and needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.html_reader_toast_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderToastMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so breaking out of this labeled block leaves id
    // naming the first view not found. For example, a tree lacking readerShareBtn exits after the
    // second lookup with that id.
    missingId: {
      id = R.id.readerBookmarkBtn;
      ImageButton readerBookmarkBtn = rootView.findViewById(id);
      if (readerBookmarkBtn == null) {
        break missingId;
      }

      id = R.id.readerShareBtn;
      ImageButton readerShareBtn = rootView.findViewById(id);
      if (readerShareBtn == null) {
        break missingId;
      }

      id = R.id.readerTextSizeBtn;
      ImageButton readerTextSizeBtn = rootView.findViewById(id);
      if (readerTextSizeBtn == null) {
        break missingId;
      }

      id = R.id.readerTextSizeLargeBtn;
      TextView readerTextSizeLargeBtn = rootView.findViewById(id);
      if (readerTextSizeLargeBtn == null) {
        break missingId;
      }

      id = R.id.readerTextSizeLayout;
      LinearLayout readerTextSizeLayout = rootView.findViewById(id);
      if (readerTextSizeLayout == null) {
        break missingId;
      }

      id = R.id.readerTextSizeMediumBtn;
      TextView readerTextSizeMediumBtn = rootView.findViewById(id);
      if (readerTextSizeMediumBtn == null) {
        break missingId;
      }

      id = R.id.readerTextSizeSmallBtn;
      TextView readerTextSizeSmallBtn = rootView.findViewById(id);
      if (readerTextSizeSmallBtn == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type fails here with
      // ClassCastException.
      return new HtmlReaderToastMenuBinding((LinearLayout) rootView, readerBookmarkBtn,
          readerShareBtn, readerTextSizeBtn, readerTextSizeLargeBtn, readerTextSizeLayout,
          readerTextSizeMediumBtn, readerTextSizeSmallBtn);
    }
    // Reached only through a break. The numeric id is turned into its resource name so the
    // exception message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
