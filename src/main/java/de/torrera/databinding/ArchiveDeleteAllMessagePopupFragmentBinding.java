/*
 * Gives typed access to the views of the archive_delete_all_message_popup_fragment layout, whose
 * root must be a ScrollView. Both inflate methods hand the inflated root to bind, which can also
 * take a root inflated elsewhere. bind finds all five required children before building the
 * instance, so every field is non-null once an object exists.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveDeleteAllMessagePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  @NonNull
  public final FrameLayout popupIssueActionBtn;

  @NonNull
  public final TextView popupIssueActionTxt;

  @NonNull
  public final TextView popupIssueCancelBtn;

  @NonNull
  public final TextView popupMessageTxt;

  private ArchiveDeleteAllMessagePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull ImageView popupCloseBtn, @NonNull FrameLayout popupIssueActionBtn,
      @NonNull TextView popupIssueActionTxt, @NonNull TextView popupIssueCancelBtn,
      @NonNull TextView popupMessageTxt) {
    this.rootView = rootView;
    this.popupCloseBtn = popupCloseBtn;
    this.popupIssueActionBtn = popupIssueActionBtn;
    this.popupIssueActionTxt = popupIssueActionTxt;
    this.popupIssueCancelBtn = popupIssueCancelBtn;
    this.popupMessageTxt = popupMessageTxt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveDeleteAllMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false so the returned view is the layout root, not parent, then
   * adds it to parent by hand. attachToParent true therefore requires a non-null parent.
   */
  @NonNull
  public static ArchiveDeleteAllMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.archive_delete_all_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveDeleteAllMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each search, so leaving this block early leaves it holding the first id
    // in this order that was not found. For example, a layout lacking popupIssueActionTxt reports
    // that id, even if later views are missing too.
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

      id = R.id.popupMessageTxt;
      TextView popupMessageTxt = rootView.findViewById(id);
      if (popupMessageTxt == null) {
        break missingId;
      }

      // The cast runs only after the five lookups pass and throws ClassCastException for a root
      // that is not a ScrollView.
      return new ArchiveDeleteAllMessagePopupFragmentBinding((ScrollView) rootView, popupCloseBtn, popupIssueActionBtn, popupIssueActionTxt, popupIssueCancelBtn, popupMessageTxt);
    }
    // Thrown instead of returning null, which keeps bind's result non-null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
