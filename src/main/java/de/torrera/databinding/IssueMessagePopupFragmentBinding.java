/*
 * Binds the ScrollView root of R.layout.issue_message_popup_fragment and wraps its nested content
 * view in an IssueMessagePopupContentBinding. inflate inflates the layout and calls bind, which
 * finds the child and hands it to IssueMessagePopupContentBinding.bind for the issue popup views.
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

public final class IssueMessagePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final IssueMessagePopupContentBinding content;

  private IssueMessagePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull IssueMessagePopupContentBinding content) {
    this.rootView = rootView;
    this.content = content;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static IssueMessagePopupFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IssueMessagePopupFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.issue_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IssueMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The nested view uses the platform id android.R.id.content. Because id is assigned only
      // when this lookup fails, the exception names that platform resource.
      View content = rootView.findViewById(android.R.id.content);
      if (content == null) {
        id = android.R.id.content;
        break missingId;
      }
      // A missing view inside the nested layout, including one inside its popupIssueItem, makes
      // this call throw instead of returning.
      IssueMessagePopupContentBinding binding_content = IssueMessagePopupContentBinding.bind(content);

      // The cast throws ClassCastException if the root is not a ScrollView.
      return new IssueMessagePopupFragmentBinding((ScrollView) rootView, binding_content);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
