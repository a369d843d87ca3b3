/*
 * Binds the side_issue_message_popup_fragment layout, whose root is a BoundedFrameLayout holding a
 * content view and a close button. inflate creates the tree, and bind finds both children,
 * throwing with the resource name of the first one missing. Only after both are found is the root
 * cast and the binding built.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;
import de.torrera.gui.BoundedFrameLayout;

public final class SideIssueMessagePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final BoundedFrameLayout rootView;

  /**
   * content is found through the platform's android.R.id.content rather than an ID from the app's
   * R class, so the layout must give that ID to one of its views.
   */
  @NonNull
  public final View content;

  @NonNull
  public final ImageView popupCloseBtn;

  private SideIssueMessagePopupFragmentBinding(@NonNull BoundedFrameLayout rootView,
      @NonNull View content, @NonNull ImageView popupCloseBtn) {
    this.rootView = rootView;
    this.content = content;
    this.popupCloseBtn = popupCloseBtn;
  }

  @Override
  @NonNull
  public BoundedFrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SideIssueMessagePopupFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SideIssueMessagePopupFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.side_issue_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SideIssueMessagePopupFragmentBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the missing one.
    int id;
    missingId: {
      id = android.R.id.content;
      View content = rootView.findViewById(id);
      if (content == null) {
        break missingId;
      }

      id = R.id.popupCloseBtn;
      ImageView popupCloseBtn = rootView.findViewById(id);
      if (popupCloseBtn == null) {
        break missingId;
      }

      // The cast to BoundedFrameLayout throws ClassCastException when bind is given another root
      // type.
      return new SideIssueMessagePopupFragmentBinding((BoundedFrameLayout) rootView, content,
          popupCloseBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For the content view the reported name comes from the android package, that is
    // android:id/content.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
