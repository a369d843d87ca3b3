/*
 * Wraps an inflated archive_delete_all_favorites_message_popup_fragment view tree so its child
 * views can be reached as typed fields instead of repeated lookups. Both inflate methods end in
 * bind, which can also be called on a root that was inflated elsewhere. bind finds every required
 * child by id before building the instance, so no field of a built object is ever null. The root
 * itself must be a ScrollView.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveDeleteAllFavoritesMessagePopupFragmentBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same object that bind received, narrowed
   * to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  @NonNull
  public final RadioButton popupDeleteDeleteFavoritesRadioBtn;

  @NonNull
  public final RadioButton popupDeleteKeepFavoritesRadioBtn;

  @NonNull
  public final RadioGroup popupDeleteRadioGroup;

  @NonNull
  public final FrameLayout popupIssueActionBtn;

  @NonNull
  public final TextView popupIssueActionTxt;

  @NonNull
  public final TextView popupIssueCancelBtn;

  @NonNull
  public final TextView popupMessageTxt;

  /**
   * Private, so instances come only from bind, after each view has been found.
   */
  private ArchiveDeleteAllFavoritesMessagePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull ImageView popupCloseBtn, @NonNull RadioButton popupDeleteDeleteFavoritesRadioBtn,
      @NonNull RadioButton popupDeleteKeepFavoritesRadioBtn,
      @NonNull RadioGroup popupDeleteRadioGroup, @NonNull FrameLayout popupIssueActionBtn,
      @NonNull TextView popupIssueActionTxt, @NonNull TextView popupIssueCancelBtn,
      @NonNull TextView popupMessageTxt) {
    this.rootView = rootView;
    this.popupCloseBtn = popupCloseBtn;
    this.popupDeleteDeleteFavoritesRadioBtn = popupDeleteDeleteFavoritesRadioBtn;
    this.popupDeleteKeepFavoritesRadioBtn = popupDeleteKeepFavoritesRadioBtn;
    this.popupDeleteRadioGroup = popupDeleteRadioGroup;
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
  public static ArchiveDeleteAllFavoritesMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given, inflation uses it only to build layout parameters for the root;
   * attachToParent true with a null parent fails at addView.
   */
  @NonNull
  public static ArchiveDeleteAllFavoritesMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the layout's own root rather than parent, which
    // is what bind needs. Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.archive_delete_all_favorites_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveDeleteAllFavoritesMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup stores its id in id before searching, so a break out of this block leaves id
    // naming the first missing view in this order. For example, if popupCloseBtn is found but
    // popupDeleteDeleteFavoritesRadioBtn is not, id still holds
    // R.id.popupDeleteDeleteFavoritesRadioBtn when the exception is built.
    missingId: {
      id = R.id.popupCloseBtn;
      ImageView popupCloseBtn = rootView.findViewById(id);
      if (popupCloseBtn == null) {
        break missingId;
      }

      id = R.id.popupDeleteDeleteFavoritesRadioBtn;
      RadioButton popupDeleteDeleteFavoritesRadioBtn = rootView.findViewById(id);
      if (popupDeleteDeleteFavoritesRadioBtn == null) {
        break missingId;
      }

      id = R.id.popupDeleteKeepFavoritesRadioBtn;
      RadioButton popupDeleteKeepFavoritesRadioBtn = rootView.findViewById(id);
      if (popupDeleteKeepFavoritesRadioBtn == null) {
        break missingId;
      }

      id = R.id.popupDeleteRadioGroup;
      RadioGroup popupDeleteRadioGroup = rootView.findViewById(id);
      if (popupDeleteRadioGroup == null) {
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

      // Reached only when all eight lookups succeeded; the cast then throws ClassCastException if
      // the root is not a ScrollView.
      return new ArchiveDeleteAllFavoritesMessagePopupFragmentBinding((ScrollView) rootView, popupCloseBtn, popupDeleteDeleteFavoritesRadioBtn, popupDeleteKeepFavoritesRadioBtn, popupDeleteRadioGroup, popupIssueActionBtn, popupIssueActionTxt, popupIssueCancelBtn, popupMessageTxt);
    }
    // getResourceName yields the full package:type/entry form of the id, so the message names the
    // exact missing view instead of a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
