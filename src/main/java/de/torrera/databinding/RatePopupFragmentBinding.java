/*
 * Binds rate_popup_fragment, a ScrollView whose child carrying the platform id
 * android.R.id.content is bound as a RatePopupContentBinding. bind finds that child, lets
 * RatePopupContentBinding.bind check its seven views, and wraps the scroll view and the nested
 * binding together.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class RatePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final RatePopupContentBinding content;

  private RatePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull RatePopupContentBinding content) {
    this.rootView = rootView;
    this.content = content;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static RatePopupFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatePopupFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.rate_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Looks up the platform id android.R.id.content, not an app id, so the included content view
      // must carry that id.
      id = android.R.id.content;
      View content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }
      // Throws from the nested bind, naming the inner id, if any of the popup content views is
      // missing.
      RatePopupContentBinding binding_content = RatePopupContentBinding.bind(content);

      // The layout root must be a ScrollView, otherwise the cast throws.
      return new RatePopupFragmentBinding((ScrollView) rootView, binding_content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
