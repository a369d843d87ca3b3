/*
 * Binds the ScrollView root of R.layout.inapp_message_popup_fragment and wraps its nested content
 * view in an InappMessagePopupContentBinding. inflate inflates the layout and calls bind, which
 * finds the child and hands it to InappMessagePopupContentBinding.bind for the popup views.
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

public final class InappMessagePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final InappMessagePopupContentBinding content;

  private InappMessagePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull InappMessagePopupContentBinding content) {
    this.rootView = rootView;
    this.content = content;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static InappMessagePopupFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappMessagePopupFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.inapp_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The nested view is found by the platform id android.R.id.content, not an app id. id is
      // assigned only in the missing branch, so the exception names that platform resource.
      View content = rootView.findViewById(android.R.id.content);
      if (content == null) {
        id = android.R.id.content;
        break missingId;
      }
      // If a view inside the nested layout is missing, this call throws its own
      // NullPointerException naming that inner id.
      InappMessagePopupContentBinding binding_content = InappMessagePopupContentBinding.bind(content);

      // The cast throws ClassCastException if the root passed in is not a ScrollView.
      return new InappMessagePopupFragmentBinding((ScrollView) rootView, binding_content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
