/*
 * Binds the FrameLayout root of R.layout.issue_message_popup_content to typed fields, one of which
 * is a nested MessagePopupItemBinding for the included item view. inflate inflates the layout and
 * calls bind. bind resolves the six children in a fixed order and throws a NullPointerException
 * naming the first id it cannot find. The nested binding is built as soon as its view is found,
 * before popupMessageTxt is looked up.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class IssueMessagePopupContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  @NonNull
  public final FrameLayout popupIssueActionBtn;

  @NonNull
  public final TextView popupIssueActionTxt;

  @NonNull
  public final TextView popupIssueCancelBtn;

  /**
   * The view with id popupIssueItem is not exposed directly; its children are reached through this
   * binding.
   */
  @NonNull
  public final MessagePopupItemBinding popupIssueItem;

  @NonNull
  public final TextView popupMessageTxt;

  private IssueMessagePopupContentBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView popupCloseBtn, @NonNull FrameLayout popupIssueActionBtn,
      @NonNull TextView popupIssueActionTxt, @NonNull TextView popupIssueCancelBtn,
      @NonNull MessagePopupItemBinding popupIssueItem, @NonNull TextView popupMessageTxt) {
    this.rootView = rootView;
    this.popupCloseBtn = popupCloseBtn;
    this.popupIssueActionBtn = popupIssueActionBtn;
    this.popupIssueActionTxt = popupIssueActionTxt;
    this.popupIssueCancelBtn = popupIssueCancelBtn;
    this.popupIssueItem = popupIssueItem;
    this.popupMessageTxt = popupMessageTxt;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IssueMessagePopupContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IssueMessagePopupContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root by hand when attachToParent is true, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.issue_message_popup_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IssueMessagePopupContentBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.popupCloseBtn;
      ImageView popupCloseBtn = rootView.findViewById(id);
      if (popupCloseBtn == null) {
        break missingId;
      }

      id = R.id.popupIssueActionBtn;
      FrameLayout popupIssueActionBtn = rootView.findViewById(id);
      if (popupIssueActionBtn == null) {
        break missingId;
      }

      id = R.id.popupIssueActionTxt;
      TextView popupIssueActionTxt = rootView.findViewById(id);
      if (popupIssueActionTxt == null) {
        break missingId;
      }

      id = R.id.popupIssueCancelBtn;
      TextView popupIssueCancelBtn = rootView.findViewById(id);
      if (popupIssueCancelBtn == null) {
        break missingId;
      }

      id = R.id.popupIssueItem;
      // Fetched as a plain View because only its nested binding is stored.
      View popupIssueItem = rootView.findViewById(id);
      if (popupIssueItem == null) {
        break missingId;
      }
      // This runs before popupMessageTxt is checked, so any failure inside
      // MessagePopupItemBinding.bind surfaces before that lookup happens.
      MessagePopupItemBinding binding_popupIssueItem = MessagePopupItemBinding.bind(popupIssueItem);

      id = R.id.popupMessageTxt;
      TextView popupMessageTxt = rootView.findViewById(id);
      if (popupMessageTxt == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; any other type throws ClassCastException.
      return new IssueMessagePopupContentBinding((FrameLayout) rootView, popupCloseBtn,
          popupIssueActionBtn, popupIssueActionTxt, popupIssueCancelBtn, binding_popupIssueItem,
          popupMessageTxt);
    }
    // For example, if popupIssueCancelBtn is missing, id is R.id.popupIssueCancelBtn.
    // getResourceName turns it into the package:type/name string used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
