/*
 * Binds the pinboard index layout: an outer frame, a layout holding two recycler views for dates
 * and content, an empty-state view with title and message, and a further content container. All
 * eight children are required, so a successful bind yields only non-null fields. inflate builds
 * the tree from the layout resource and delegates to bind. bind resolves each ID in sequence,
 * throws a NullPointerException naming the first one not found, and otherwise casts the root to
 * RelativeLayout. This class sets no visibility or adapters; it only holds references.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class HtmlPinboardIndexFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * A child frame found by ID, distinct from the root, which stays private and is reached through
   * getRoot.
   */
  @NonNull
  public final FrameLayout htmlIndexOutside;

  /**
   * This child has the same type as the root but is a separate view found by its own ID.
   */
  @NonNull
  public final RelativeLayout htmlIndexRecyclerLayout;

  /**
   * Both recycler views are stored exactly as found; no adapter or layout manager is attached
   * here.
   */
  @NonNull
  public final RecyclerView pinboardContentRecyclerView;

  @NonNull
  public final RecyclerView pinboardDateRecyclerView;

  @NonNull
  public final TextView pinboardEmptyMessage;

  @NonNull
  public final TextView pinboardEmptyTitle;

  /**
   * The empty-state container. pinboardEmptyTitle and pinboardEmptyMessage are looked up from the
   * root, not from this view.
   */
  @NonNull
  public final LinearLayout pinboardEmptyView;

  @NonNull
  public final LinearLayout pinnwandContent;

  private HtmlPinboardIndexFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout htmlIndexOutside, @NonNull RelativeLayout htmlIndexRecyclerLayout,
      @NonNull RecyclerView pinboardContentRecyclerView,
      @NonNull RecyclerView pinboardDateRecyclerView, @NonNull TextView pinboardEmptyMessage,
      @NonNull TextView pinboardEmptyTitle, @NonNull LinearLayout pinboardEmptyView,
      @NonNull LinearLayout pinnwandContent) {
    this.rootView = rootView;
    this.htmlIndexOutside = htmlIndexOutside;
    this.htmlIndexRecyclerLayout = htmlIndexRecyclerLayout;
    this.pinboardContentRecyclerView = pinboardContentRecyclerView;
    this.pinboardDateRecyclerView = pinboardDateRecyclerView;
    this.pinboardEmptyMessage = pinboardEmptyMessage;
    this.pinboardEmptyTitle = pinboardEmptyTitle;
    this.pinboardEmptyView = pinboardEmptyView;
    this.pinnwandContent = pinnwandContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlPinboardIndexFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlPinboardIndexFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only provides layout params at inflation. With attachToParent true it must
    // be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.html_pinboard_index_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlPinboardIndexFragmentBinding bind(@NonNull View rootView) {
    // Breaks out to report the first required view that is missing.
    int id;
    missingId: {
      // id tracks the current lookup, so a break leaves the failing ID for the message below.
      id = R.id.htmlIndexOutside;
      FrameLayout htmlIndexOutside = rootView.findViewById(id);
      if (htmlIndexOutside == null) {
        break missingId;
      }

      id = R.id.htmlIndexRecyclerLayout;
      RelativeLayout htmlIndexRecyclerLayout = rootView.findViewById(id);
      if (htmlIndexRecyclerLayout == null) {
        break missingId;
      }

      id = R.id.pinboardContentRecyclerView;
      RecyclerView pinboardContentRecyclerView = rootView.findViewById(id);
      if (pinboardContentRecyclerView == null) {
        break missingId;
      }

      id = R.id.pinboardDateRecyclerView;
      RecyclerView pinboardDateRecyclerView = rootView.findViewById(id);
      if (pinboardDateRecyclerView == null) {
        break missingId;
      }

      id = R.id.pinboardEmptyMessage;
      TextView pinboardEmptyMessage = rootView.findViewById(id);
      if (pinboardEmptyMessage == null) {
        break missingId;
      }

      id = R.id.pinboardEmptyTitle;
      TextView pinboardEmptyTitle = rootView.findViewById(id);
      if (pinboardEmptyTitle == null) {
        break missingId;
      }

      id = R.id.pinboardEmptyView;
      LinearLayout pinboardEmptyView = rootView.findViewById(id);
      if (pinboardEmptyView == null) {
        break missingId;
      }

      id = R.id.pinnwandContent;
      LinearLayout pinnwandContent = rootView.findViewById(id);
      if (pinnwandContent == null) {
        break missingId;
      }

      // The cast happens only after all eight lookups succeed; a root of any other type throws
      // ClassCastException.
      return new HtmlPinboardIndexFragmentBinding((RelativeLayout) rootView, htmlIndexOutside,
          htmlIndexRecyclerLayout, pinboardContentRecyclerView, pinboardDateRecyclerView,
          pinboardEmptyMessage, pinboardEmptyTitle, pinboardEmptyView, pinnwandContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
