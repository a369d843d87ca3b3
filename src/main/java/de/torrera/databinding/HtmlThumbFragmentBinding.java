/*
 * Binds a FrameLayout layout that includes the thumbnail content under the id
 * android.R.id.content. It exposes that content as a nested HtmlThumbContentBinding rather than as
 * a plain view.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlThumbFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final HtmlThumbContentBinding content;

  private HtmlThumbFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull HtmlThumbContentBinding content) {
    this.rootView = rootView;
    this.content = content;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlThumbFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlThumbFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.html_thumb_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlThumbFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The id comes from the platform R class, not the app's, so getResourceName below reports it
      // under the android package.
      id = android.R.id.content;
      View content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }
      // Binding the nested view can itself throw, naming htmlThumbOutside or
      // htmlThumbRecyclerView, before this method's own error path is reached.
      HtmlThumbContentBinding binding_content = HtmlThumbContentBinding.bind(content);

      // The root must be a FrameLayout, while the nested binding keeps its own RelativeLayout
      // root.
      return new HtmlThumbFragmentBinding((FrameLayout) rootView, binding_content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
