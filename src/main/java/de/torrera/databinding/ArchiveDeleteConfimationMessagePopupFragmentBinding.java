/*
 * Binds the three child views of the archive_delete_confimation_message_popup_fragment layout to
 * non-null fields, with a ScrollView as root. inflate produces the root and passes it to bind.
 * bind checks each id in turn and throws on the first one that is absent.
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

public final class ArchiveDeleteConfimationMessagePopupFragmentBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView popupCloseBtn;

  @NonNull
  public final TextView popupMessageSubTxt;

  @NonNull
  public final TextView popupMessageTxt;

  private ArchiveDeleteConfimationMessagePopupFragmentBinding(@NonNull ScrollView rootView,
      @NonNull ImageView popupCloseBtn, @NonNull TextView popupMessageSubTxt,
      @NonNull TextView popupMessageTxt) {
    this.rootView = rootView;
    this.popupCloseBtn = popupCloseBtn;
    this.popupMessageSubTxt = popupMessageSubTxt;
    this.popupMessageTxt = popupMessageTxt;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveDeleteConfimationMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, if any, is used only for layout parameters during inflation. The view is attached
   * afterwards by addView, so the returned binding always wraps the layout root.
   */
  @NonNull
  public static ArchiveDeleteConfimationMessagePopupFragmentBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.archive_delete_confimation_message_popup_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveDeleteConfimationMessagePopupFragmentBinding bind(@NonNull View rootView) {
    int id;
    // Because id is assigned before each findViewById, a break leaves it naming the missing view.
    // With popupCloseBtn present and popupMessageSubTxt absent, the message reports
    // popupMessageSubTxt.
    missingId: {
      id = R.id.popupCloseBtn;
      ImageView popupCloseBtn = rootView.findViewById(id);
      if (popupCloseBtn == null) {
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

      // The root cast happens last, so a wrong root type only surfaces once all three children
      // were found.
      return new ArchiveDeleteConfimationMessagePopupFragmentBinding((ScrollView) rootView, popupCloseBtn, popupMessageSubTxt, popupMessageTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
