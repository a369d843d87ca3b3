/*
 * Inflates or wraps the archive_date_item layout, whose root is a FrameLayout holding one
 * TextView. The inflate overloads end in bind, which requires archiveDateItemTextView and throws a
 * NullPointerException naming it when absent.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class ArchiveDateItemBinding implements ViewBinding {
  /**
   * Unlike the other bindings here, the root is a FrameLayout; bind casts to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView archiveDateItemTextView;

  private ArchiveDateItemBinding(@NonNull FrameLayout rootView,
      @NonNull TextView archiveDateItemTextView) {
    this.rootView = rootView;
    this.archiveDateItemTextView = archiveDateItemTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArchiveDateItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and false return a detached view whose root layout_* attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArchiveDateItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and attaches below only when asked, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.archive_date_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArchiveDateItemBinding bind(@NonNull View rootView) {
    // Breaks out with the ID of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.archiveDateItemTextView;
      TextView archiveDateItemTextView = rootView.findViewById(id);
      if (archiveDateItemTextView == null) {
        break missingId;
      }

      // The cast comes after the lookup, so a root of another type fails with ClassCastException
      // only when the text view is present.
      return new ArchiveDateItemBinding((FrameLayout) rootView, archiveDateItemTextView);
    }
    // Reached only when archiveDateItemTextView is absent, so the message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
