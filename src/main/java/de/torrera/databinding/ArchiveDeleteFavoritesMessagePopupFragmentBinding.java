/*
 * Holds the views of the archive_delete_favorites_message_popup_fragment layout as typed, final
 * fields, with a ScrollView as root. Instances come only from bind, which both inflate methods
 * call after inflating; bind can also wrap a root inflated by other code. Each of the eight
 * required children is looked up in a fixed order before the private constructor runs, so every
 * field of a built object is non-null.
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

public final class ArchiveDeleteFavoritesMessagePopupFragmentBinding implements ViewBinding {
  /**
   * Same object as the argument to bind, narrowed to ScrollView by the cast there.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  /**
   * Both radio buttons and their group are bound separately. The buttons are found by id anywhere
   * under the root, not specifically inside the group.
   */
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

  private ArchiveDeleteFavoritesMessagePopupFragmentBinding(@NonNull ScrollView rootView,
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

  /**
   * Same as the three-argument form with no parent, so inflation has no parent from which to build
   * layout parameters for the root.
   */
  @NonNull
  public static ArchiveDeleteFavoritesMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveDeleteFavoritesMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is always false here so inflate returns the layout root itself; with true it would
    // return parent, which bind cannot use. The manual addView below does the attaching and needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.archive_delete_favorites_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveDeleteFavoritesMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each search so that, after a break, it names the first absent view in this
    // order. For example, if every view up to popupIssueActionBtn is found but popupIssueActionTxt
    // is not, the exception reports popupIssueActionTxt.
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

      // Reached only when all eight lookups found a view. The ScrollView cast comes last and
      // throws ClassCastException on any other root type.
      return new ArchiveDeleteFavoritesMessagePopupFragmentBinding((ScrollView) rootView, popupCloseBtn, popupDeleteDeleteFavoritesRadioBtn, popupDeleteKeepFavoritesRadioBtn, popupDeleteRadioGroup, popupIssueActionBtn, popupIssueActionTxt, popupIssueCancelBtn, popupMessageTxt);
    }
    // getResourceName turns the int id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
