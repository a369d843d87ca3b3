/*
 * Wraps the debug dialog layout so callers get its two text fields and its checkbox as typed
 * fields instead of doing repeated lookups. Both inflate overloads inflate the layout and pass the
 * root to bind. bind also accepts a root that was inflated elsewhere. It finds each view by ID and
 * throws if any is absent, so a returned binding never holds a null view.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class DebugDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText debugDialogBaseSSOUrl;

  @NonNull
  public final EditText debugDialogBaseUrl;

  @NonNull
  public final CheckBox debugDialogEnableWebViewDebug;

  private DebugDialogBinding(@NonNull LinearLayout rootView,
      @NonNull EditText debugDialogBaseSSOUrl, @NonNull EditText debugDialogBaseUrl,
      @NonNull CheckBox debugDialogEnableWebViewDebug) {
    this.rootView = rootView;
    this.debugDialogBaseSSOUrl = debugDialogBaseSSOUrl;
    this.debugDialogBaseUrl = debugDialogBaseUrl;
    this.debugDialogEnableWebViewDebug = debugDialogEnableWebViewDebug;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DebugDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DebugDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent but not attaching it lets the root take layout params from the parent.
    // Attaching is then done by hand below, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.debug_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DebugDialogBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it names the first view not found.
    // For example, if the SSO field exists but the base URL field does not, the loop stops with
    // debugDialog_baseUrl and the message names it.
    int id;
    missingId: {
      id = R.id.debugDialog_baseSSOUrl;
      EditText debugDialogBaseSSOUrl = rootView.findViewById(id);
      if (debugDialogBaseSSOUrl == null) {
        break missingId;
      }

      id = R.id.debugDialog_baseUrl;
      EditText debugDialogBaseUrl = rootView.findViewById(id);
      if (debugDialogBaseUrl == null) {
        break missingId;
      }

      id = R.id.debugDialog_enableWebViewDebug;
      CheckBox debugDialogEnableWebViewDebug = rootView.findViewById(id);
      if (debugDialogEnableWebViewDebug == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. A root of any other type fails
      // here with ClassCastException.
      return new DebugDialogBinding((LinearLayout) rootView, debugDialogBaseSSOUrl,
          debugDialogBaseUrl, debugDialogEnableWebViewDebug);
    }
    // getResourceName turns the failed ID into its full resource name for the exception text.
    String missingResourceName = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
  }
}
