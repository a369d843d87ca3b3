/*
 * Binds the archive_favorite_message_popup_fragment layout. Four child views become typed fields.
 * A fifth child is found as a plain View and bound through MessagePopupItemBinding, so its inner
 * views are reached via that nested binding. inflate creates the ScrollView root and passes it to
 * bind, which looks each id up in order and throws on the first absent one.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveFavoriteMessagePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView archiveFavoriteSkipBtn;

  @NonNull
  public final ImageView popupCloseBtn;

  /**
   * Built by handing the child found under popupIssueItem to MessagePopupItemBinding.bind.
   */
  @NonNull
  public final MessagePopupItemBinding popupIssueItem;

  @NonNull
  public final TextView popupMessageSubTxt;

  @NonNull
  public final TextView popupMessageTxt;

  private ArchiveFavoriteMessagePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull TextView archiveFavoriteSkipBtn, @NonNull ImageView popupCloseBtn,
      @NonNull MessagePopupItemBinding popupIssueItem, @NonNull TextView popupMessageSubTxt,
      @NonNull TextView popupMessageTxt) {
    this.rootView = rootView;
    this.archiveFavoriteSkipBtn = archiveFavoriteSkipBtn;
    this.popupCloseBtn = popupCloseBtn;
    this.popupIssueItem = popupIssueItem;
    this.popupMessageSubTxt = popupMessageSubTxt;
    this.popupMessageTxt = popupMessageTxt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveFavoriteMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveFavoriteMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.archive_favorite_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveFavoriteMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is refreshed before each search, so a break reports the first missing id in this order.
    // With archiveFavoriteSkipBtn and popupCloseBtn present but popupIssueItem absent, the message
    // names popupIssueItem.
    missingId: {
      id = R.id.archiveFavoriteSkipBtn;
      TextView archiveFavoriteSkipBtn = rootView.findViewById(id);
      if (archiveFavoriteSkipBtn == null) {
        break missingId;
      }

      id = R.id.popupCloseBtn;
      ImageView popupCloseBtn = rootView.findViewById(id);
      if (popupCloseBtn == null) {
        break missingId;
      }

      id = R.id.popupIssueItem;
      // Looked up as a plain View because it is only passed on to MessagePopupItemBinding.bind.
      // The null check comes first, so that bind is never given null.
      View popupIssueItem = rootView.findViewById(id);
      if (popupIssueItem == null) {
        break missingId;
      }
      MessagePopupItemBinding binding_popupIssueItem = MessagePopupItemBinding.bind(popupIssueItem);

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

      // Stores the nested binding, not the raw popupIssueItem view. The ScrollView cast runs only
      // after every lookup has passed.
      return new ArchiveFavoriteMessagePopupFragmentBinding((ScrollView) rootView,
          archiveFavoriteSkipBtn, popupCloseBtn, binding_popupIssueItem, popupMessageSubTxt,
          popupMessageTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
