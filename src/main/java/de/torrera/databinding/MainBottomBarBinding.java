/*
 * Binds the main_bottom_bar layout: a LinearLayout root with four TextView buttons and an optional
 * HorizontalScrollView. inflate builds the tree and calls bind, which requires the four buttons
 * but accepts a missing scroll view. The binding is built with the scroll view field set to null
 * in that case, and a missing button raises a NullPointerException naming its id.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class MainBottomBarBinding implements ViewBinding {
  /**
   * Root of the bar, typed as LinearLayout and returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mainBottomBarArchiveBtn;

  @NonNull
  public final TextView mainBottomBarKioskBtn;

  /**
   * The only nullable field: it is null whenever the inflated tree has no view with this id, so
   * callers must check before use.
   */
  @Nullable
  public final HorizontalScrollView mainBottomBarNavScroll;

  @NonNull
  public final TextView mainBottomBarPinnwandBtn;

  @NonNull
  public final TextView mainBottomBarSettingsBtn;

  /**
   * Private. bind guarantees the four button arguments are non-null, while mainBottomBarNavScroll
   * may be null.
   */
  private MainBottomBarBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mainBottomBarArchiveBtn, @NonNull TextView mainBottomBarKioskBtn,
      @Nullable HorizontalScrollView mainBottomBarNavScroll,
      @NonNull TextView mainBottomBarPinnwandBtn, @NonNull TextView mainBottomBarSettingsBtn) {
    this.rootView = rootView;
    this.mainBottomBarArchiveBtn = mainBottomBarArchiveBtn;
    this.mainBottomBarKioskBtn = mainBottomBarKioskBtn;
    this.mainBottomBarNavScroll = mainBottomBarNavScroll;
    this.mainBottomBarPinnwandBtn = mainBottomBarPinnwandBtn;
    this.mainBottomBarSettingsBtn = mainBottomBarSettingsBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBottomBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBottomBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached at inflation so the inflated root comes back for bind. Attaching is a separate
    // step below.
    View root = inflater.inflate(R.layout.main_bottom_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBottomBarBinding bind(@NonNull View rootView) {
    // Holds the last id looked up, which the error path turns into a name.
    int id;
    missingId: {
      id = R.id.mainBottomBarArchiveBtn;
      TextView mainBottomBarArchiveBtn = (TextView) rootView.findViewById(id);
      if (mainBottomBarArchiveBtn == null) {
        break missingId;
      }

      id = R.id.mainBottomBarKioskBtn;
      TextView mainBottomBarKioskBtn = (TextView) rootView.findViewById(id);
      if (mainBottomBarKioskBtn == null) {
        break missingId;
      }

      id = R.id.mainBottomBarNavScroll;
      // Taken as is with no null check, so its absence never breaks out of the block.
      HorizontalScrollView mainBottomBarNavScroll =
          (HorizontalScrollView) rootView.findViewById(id);

      // Overwriting id here means a later failure reports the button's id, never the optional
      // scroll view's.
      id = R.id.mainBottomBarPinnwandBtn;
      TextView mainBottomBarPinnwandBtn = (TextView) rootView.findViewById(id);
      if (mainBottomBarPinnwandBtn == null) {
        break missingId;
      }

      id = R.id.mainBottomBarSettingsBtn;
      TextView mainBottomBarSettingsBtn = (TextView) rootView.findViewById(id);
      if (mainBottomBarSettingsBtn == null) {
        break missingId;
      }

      // Casting the root to LinearLayout requires the layout's root to be one.
      return new MainBottomBarBinding((LinearLayout) rootView, mainBottomBarArchiveBtn,
          mainBottomBarKioskBtn, mainBottomBarNavScroll, mainBottomBarPinnwandBtn,
          mainBottomBarSettingsBtn);
    }
    // Only the four button ids can reach this point, since the scroll view lookup never breaks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
