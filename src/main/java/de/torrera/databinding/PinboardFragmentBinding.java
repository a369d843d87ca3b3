/*
 * Binds the pinboard_fragment layout, with a RelativeLayout root holding two RecyclerViews, an
 * empty-state view with title and message, a SwipeRefreshLayout, a LinearLayout, and a header. The
 * header is not kept as a raw view but as a nested PinboardHeaderBinding, built by handing the
 * found header view to that class's bind. The layout is valid only if every view exists, including
 * every view the header binding requires. A missing id in this layout is reported here, while a
 * missing id inside the header is reported by the nested bind.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

public final class PinboardFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView pinboardContentRecyclerView;

  @NonNull
  public final RecyclerView pinboardDateRecyclerView;

  @NonNull
  public final TextView pinboardEmptyMessage;

  @NonNull
  public final TextView pinboardEmptyTitle;

  @NonNull
  public final RelativeLayout pinboardEmptyView;

  /**
   * A nested binding whose own fields reach the header's child views, and whose getRoot is the
   * header view found in this layout.
   */
  @NonNull
  public final PinboardHeaderBinding pinboardHeader;

  @NonNull
  public final SwipeRefreshLayout pinboardSwipeRefresh;

  /**
   * Set from the id pinnwandContent, which is spelled differently from the other pinboard ids.
   */
  @NonNull
  public final LinearLayout pinnwandContent;

  private PinboardFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView pinboardContentRecyclerView,
      @NonNull RecyclerView pinboardDateRecyclerView, @NonNull TextView pinboardEmptyMessage,
      @NonNull TextView pinboardEmptyTitle, @NonNull RelativeLayout pinboardEmptyView,
      @NonNull PinboardHeaderBinding pinboardHeader,
      @NonNull SwipeRefreshLayout pinboardSwipeRefresh, @NonNull LinearLayout pinnwandContent) {
    this.rootView = rootView;
    this.pinboardContentRecyclerView = pinboardContentRecyclerView;
    this.pinboardDateRecyclerView = pinboardDateRecyclerView;
    this.pinboardEmptyMessage = pinboardEmptyMessage;
    this.pinboardEmptyTitle = pinboardEmptyTitle;
    this.pinboardEmptyView = pinboardEmptyView;
    this.pinboardHeader = pinboardHeader;
    this.pinboardSwipeRefresh = pinboardSwipeRefresh;
    this.pinnwandContent = pinnwandContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PinboardFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinboardFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for LayoutParams, and the root is attached manually below.
    View root = inflater.inflate(R.layout.pinboard_fragment, parent, false);
    if (attachToParent) {
      // A true attachToParent with a null parent makes this call throw.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PinboardFragmentBinding bind(@NonNull View rootView) {
    // Records the id in progress so that a break can report which view was missing.
    int id;
    missingId: {
      // Views are checked in this order, and the first absent one decides the error. If
      // pinboardEmptyTitle and pinnwandContent are both missing, only pinboardEmptyTitle is
      // reported.
      id = R.id.pinboardContentRecyclerView;
      RecyclerView pinboardContentRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (pinboardContentRecyclerView == null) {
        break missingId;
      }

      id = R.id.pinboardDateRecyclerView;
      RecyclerView pinboardDateRecyclerView = (RecyclerView) rootView.findViewById(id);
      if (pinboardDateRecyclerView == null) {
        break missingId;
      }

      id = R.id.pinboardEmptyMessage;
      TextView pinboardEmptyMessage = (TextView) rootView.findViewById(id);
      if (pinboardEmptyMessage == null) {
        break missingId;
      }

      id = R.id.pinboardEmptyTitle;
      TextView pinboardEmptyTitle = (TextView) rootView.findViewById(id);
      if (pinboardEmptyTitle == null) {
        break missingId;
      }

      id = R.id.pinboardEmptyView;
      RelativeLayout pinboardEmptyView = (RelativeLayout) rootView.findViewById(id);
      if (pinboardEmptyView == null) {
        break missingId;
      }

      // The header view must first be found by id in this layout before its own children can be
      // bound.
      id = R.id.pinboardHeader;
      View pinboardHeader = rootView.findViewById(id);
      if (pinboardHeader == null) {
        break missingId;
      }
      // The nested bind casts the header to RelativeLayout and checks its own children. Any
      // failure there throws from that method with the header's id name and never returns to this
      // block.
      PinboardHeaderBinding binding_pinboardHeader = PinboardHeaderBinding.bind(pinboardHeader);

      // Lookups continue after the header, so a missing pinboardSwipeRefresh is reported only once
      // the header has bound successfully.
      id = R.id.pinboardSwipeRefresh;
      SwipeRefreshLayout pinboardSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(id);
      if (pinboardSwipeRefresh == null) {
        break missingId;
      }

      id = R.id.pinnwandContent;
      LinearLayout pinnwandContent = (LinearLayout) rootView.findViewById(id);
      if (pinnwandContent == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, and the nested header binding goes in place of the raw
      // header view.
      return new PinboardFragmentBinding((RelativeLayout) rootView, pinboardContentRecyclerView,
          pinboardDateRecyclerView, pinboardEmptyMessage, pinboardEmptyTitle, pinboardEmptyView,
          binding_pinboardHeader, pinboardSwipeRefresh, pinnwandContent);
    }
    // Only breaks from this block arrive here, so id holds one of this layout's ids and never one
    // of the header's.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
