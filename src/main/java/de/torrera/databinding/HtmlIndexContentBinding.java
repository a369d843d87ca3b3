/*
 * Wraps the index content layout. Only the recycler container and the recycler view are required;
 * the outside frame, the separator and the thumb button may be absent and then stay null. inflate
 * creates the root unattached, optionally adds it to the parent, and calls bind. bind throws only
 * for the two required IDs and returns normally whatever the optional lookups find.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlIndexContentBinding implements ViewBinding {
  /**
   * Typed as a plain View with no cast in bind, so any root type is accepted.
   */
  @NonNull
  private final View rootView;

  /**
   * Null when the root has no view with this ID; callers must check before use.
   */
  @Nullable
  public final FrameLayout htmlIndexOutside;

  @NonNull
  public final FrameLayout htmlIndexRecyclerLayout;

  @NonNull
  public final RecyclerView htmlIndexRecyclerView;

  /**
   * Typed as a plain View, so any view class with this ID fits. It is null when the ID is absent.
   */
  @Nullable
  public final View htmlIndexSeparatorView;

  /**
   * May be null, like the outside frame, when the ID is not present under the root.
   */
  @Nullable
  public final FrameLayout htmlIndexThumbButton;

  private HtmlIndexContentBinding(@NonNull View rootView, @Nullable FrameLayout htmlIndexOutside,
      @NonNull FrameLayout htmlIndexRecyclerLayout, @NonNull RecyclerView htmlIndexRecyclerView,
      @Nullable View htmlIndexSeparatorView, @Nullable FrameLayout htmlIndexThumbButton) {
    this.rootView = rootView;
    this.htmlIndexOutside = htmlIndexOutside;
    this.htmlIndexRecyclerLayout = htmlIndexRecyclerLayout;
    this.htmlIndexRecyclerView = htmlIndexRecyclerView;
    this.htmlIndexSeparatorView = htmlIndexSeparatorView;
    this.htmlIndexThumbButton = htmlIndexThumbButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlIndexContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlIndexContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.html_index_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlIndexContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // This optional lookup neither sets id nor breaks, so its absence can never reach the
      // exception below.
      FrameLayout htmlIndexOutside = rootView.findViewById(R.id.htmlIndexOutside);
      // id is assigned only for the two required lookups. Therefore the exception can name only
      // htmlIndexRecyclerLayout or htmlIndexRecyclerView.
      id = R.id.htmlIndexRecyclerLayout;
      FrameLayout htmlIndexRecyclerLayout = rootView.findViewById(id);
      if (htmlIndexRecyclerLayout == null) {
        break missingId;
      }

      id = R.id.htmlIndexRecyclerView;
      RecyclerView htmlIndexRecyclerView = rootView.findViewById(id);
      if (htmlIndexRecyclerView == null) {
        break missingId;
      }

      // For example, if htmlIndexThumbButton is missing but both required views exist, the binding
      // is returned with that field null and nothing is thrown.
      View htmlIndexSeparatorView = rootView.findViewById(R.id.htmlIndexSeparatorView);
      FrameLayout htmlIndexThumbButton = rootView.findViewById(R.id.htmlIndexThumbButton);
      return new HtmlIndexContentBinding(rootView, htmlIndexOutside, htmlIndexRecyclerLayout, htmlIndexRecyclerView, htmlIndexSeparatorView, htmlIndexThumbButton);
    }
    // Reached only when one of the two required views is absent.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
