/*
 * Binds the rate_popup_content layout: a FrameLayout root carrying a close image, an action frame
 * with its text, a cancel text, two message texts and a text with id popupRateNagativeBtn. bind
 * looks up all seven views in a fixed order and throws on the first one that is absent.
 * RatePopupFragmentBinding calls bind on the content child of its scroll view, so a missing view
 * here also fails that outer bind. inflate covers the case where this layout is used on its own.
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

public final class RatePopupContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  /**
   * The action button is a FrameLayout, not a Button; its text lives in the separate
   * popupIssueActionTxt field.
   */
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

  /**
   * The field name follows the layout id exactly; the lookup below uses R.id.popupRateNagativeBtn,
   * so the two change together.
   */
  @NonNull
  public final TextView popupRateNagativeBtn;

  private RatePopupContentBinding(@NonNull FrameLayout rootView, @NonNull ImageView popupCloseBtn,
      @NonNull FrameLayout popupIssueActionBtn, @NonNull TextView popupIssueActionTxt,
      @NonNull TextView popupIssueCancelBtn, @NonNull TextView popupMessageSubTxt,
      @NonNull TextView popupMessageTxt, @NonNull TextView popupRateNagativeBtn) {
    this.rootView = rootView;
    this.popupCloseBtn = popupCloseBtn;
    this.popupIssueActionBtn = popupIssueActionBtn;
    this.popupIssueActionTxt = popupIssueActionTxt;
    this.popupIssueCancelBtn = popupIssueCancelBtn;
    this.popupMessageSubTxt = popupMessageSubTxt;
    this.popupMessageTxt = popupMessageTxt;
    this.popupRateNagativeBtn = popupRateNagativeBtn;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RatePopupContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RatePopupContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind receives this layout's FrameLayout root and not the
    // parent.
    View root = inflater.inflate(R.layout.rate_popup_content, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RatePopupContentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so if the first five views exist but popupMessageTxt does not,
    // the exception names popupMessageTxt.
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

      id = R.id.popupRateNagativeBtn;
      TextView popupRateNagativeBtn = rootView.findViewById(id);
      if (popupRateNagativeBtn == null) {
        break missingId;
      }

      // The layout root must be a FrameLayout for this cast to succeed.
      return new RatePopupContentBinding((FrameLayout) rootView, popupCloseBtn, popupIssueActionBtn,
          popupIssueActionTxt, popupIssueCancelBtn, popupMessageSubTxt, popupMessageTxt,
          popupRateNagativeBtn);
    }
    // Reached only by break; the numeric id is turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
