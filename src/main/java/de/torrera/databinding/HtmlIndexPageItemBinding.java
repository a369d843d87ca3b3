/*
 * Binds a small list item layout with a share button and a checkable text view, both required.
 * inflate builds the tree from the layout resource and hands it to bind. bind checks each child in
 * order and stops at the first absent one, throwing with its resource name. Otherwise it casts the
 * root to FrameLayout and returns the binding.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlIndexPageItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton htmlIndexPageShareBtn;

  @NonNull
  public final CheckedTextView htmlIndexPageTextView;

  private HtmlIndexPageItemBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton htmlIndexPageShareBtn, @NonNull CheckedTextView htmlIndexPageTextView) {
    this.rootView = rootView;
    this.htmlIndexPageShareBtn = htmlIndexPageShareBtn;
    this.htmlIndexPageTextView = htmlIndexPageTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlIndexPageItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlIndexPageItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated without attaching, so the returned view is the item itself. With
    // attachToParent true, parent must not be null.
    View root = inflater.inflate(R.layout.html_index_page_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlIndexPageItemBinding bind(@NonNull View rootView) {
    // Breaks out to report the first required view that is missing.
    int id;
    missingId: {
      // id is updated before each lookup, so a break leaves the failing ID in it for the message.
      id = R.id.htmlIndexPageShareBtn;
      ImageButton htmlIndexPageShareBtn = rootView.findViewById(id);
      if (htmlIndexPageShareBtn == null) {
        break missingId;
      }

      id = R.id.htmlIndexPageTextView;
      CheckedTextView htmlIndexPageTextView = rootView.findViewById(id);
      if (htmlIndexPageTextView == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws ClassCastException.
      return new HtmlIndexPageItemBinding((FrameLayout) rootView, htmlIndexPageShareBtn,
          htmlIndexPageTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
