/*
 * Binds the six child views of the R.layout.inapp_message_popup_content layout to typed final
 * fields, so callers can reach them without repeated lookups. Both inflate overloads inflate that
 * layout and pass the root to bind. bind looks up the children in a fixed order and builds the
 * binding only if every one is found. If a view is missing, bind throws a NullPointerException
 * that names the resource, so a removed or renamed id fails at bind time rather than at first use.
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

public final class InappMessagePopupContentBinding implements ViewBinding {
  /**
   * Held as a plain View because bind never casts the root, so the layout may use any root view
   * type.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  @NonNull
  public final FrameLayout popupIssueActionBtn;

  @NonNull
  public final TextView popupIssueActionTxt;

  @NonNull
  public final TextView popupIssueCancelBtn;

  @NonNull
  public final TextView popupMessageSubTxt;

  @NonNull
  public final TextView popupMessageTxt;

  private InappMessagePopupContentBinding(@NonNull View rootView,
      @NonNull ImageView popupCloseBtn, @NonNull FrameLayout popupIssueActionBtn,
      @NonNull TextView popupIssueActionTxt, @NonNull TextView popupIssueCancelBtn,
      @NonNull TextView popupMessageSubTxt, @NonNull TextView popupMessageTxt) {
    this.rootView = rootView;
    this.popupCloseBtn = popupCloseBtn;
    this.popupIssueActionBtn = popupIssueActionBtn;
    this.popupIssueActionTxt = popupIssueActionTxt;
    this.popupIssueCancelBtn = popupIssueCancelBtn;
    this.popupMessageSubTxt = popupMessageSubTxt;
    this.popupMessageTxt = popupMessageTxt;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static InappMessagePopupContentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the inflated root gets no layout params from a parent and is not
    // attached to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static InappMessagePopupContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the attach is done by hand afterwards. The
    // parent is still passed so the inflater can build the root's layout params from it. When
    // attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.inapp_message_popup_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InappMessagePopupContentBinding bind(@NonNull View rootView) {
    // id is set before each lookup, so when the labeled block is left early it holds the id of the
    // view that was not found.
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

      id = R.id.popupMessageSubTxt;
      TextView popupMessageSubTxt = rootView.findViewById(id);
      if (popupMessageSubTxt == null) {
        break missingId;
      }

      id = R.id.popupMessageTxt;
      TextView popupMessageTxt = rootView.findViewById(id);
      if (popupMessageTxt == null) {
        break missingId;
      }

      return new InappMessagePopupContentBinding((View) rootView, popupCloseBtn,
          popupIssueActionBtn, popupIssueActionTxt, popupIssueCancelBtn, popupMessageSubTxt,
          popupMessageTxt);
    }
    // Reached only through a break. For example, if popupIssueActionTxt is absent, the first two
    // lookups succeed, id is R.id.popupIssueActionTxt, and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
