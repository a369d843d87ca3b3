/*
 * Binds the thumbnail-content layout: a RelativeLayout root with an outer FrameLayout and a
 * RecyclerView. bind finds both by id and reports the first absent one by resource name. It is
 * also used by HtmlThumbFragmentBinding, which passes in a nested view.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlThumbContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout htmlThumbOutside;

  @NonNull
  public final RecyclerView htmlThumbRecyclerView;

  private HtmlThumbContentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout htmlThumbOutside, @NonNull RecyclerView htmlThumbRecyclerView) {
    this.rootView = rootView;
    this.htmlThumbOutside = htmlThumbOutside;
    this.htmlThumbRecyclerView = htmlThumbRecyclerView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlThumbContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlThumbContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is the addView step, which needs a
    // non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.html_thumb_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlThumbContentBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run outer FrameLayout first, then RecyclerView, so when both are absent the
    // error names htmlThumbOutside.
    missingId: {
      id = R.id.htmlThumbOutside;
      FrameLayout htmlThumbOutside = rootView.findViewById(id);
      if (htmlThumbOutside == null) {
        break missingId;
      }

      id = R.id.htmlThumbRecyclerView;
      RecyclerView htmlThumbRecyclerView = rootView.findViewById(id);
      if (htmlThumbRecyclerView == null) {
        break missingId;
      }

      // Casting rootView to RelativeLayout means the view passed in, including the one handed over
      // by HtmlThumbFragmentBinding, must have that type.
      return new HtmlThumbContentBinding((RelativeLayout) rootView, htmlThumbOutside,
          htmlThumbRecyclerView);
    }
    // Only a break from the block above reaches here, with id set to the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
