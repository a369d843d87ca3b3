/*
 * Wraps the inflated preview_fragment layout in one object whose public fields hold its child
 * views, so callers reach them without their own lookups. Both inflate overloads inflate the
 * layout and hand its root to bind. bind searches the tree once per id and builds the instance
 * through the private constructor, or throws an exception naming a missing required id. A present
 * issue item subtree is passed on to PreviewIssueItemBinding.bind, so that class's own required
 * children are checked during this bind.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;
import de.torrera.gui.SZWebView;

/**
 * Every field is final and set once in bind; a nullable field stays null for the life of the
 * instance when its view is absent from the inflated layout.
 */
public final class PreviewFragmentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final AboNavigationBarBinding aboNavigationBar;

  @Nullable
  public final Button previewAboButton;

  @Nullable
  public final Button previewBuyButton;

  @Nullable
  public final PreviewIssueItemBinding previewIssueItem;

  @Nullable
  public final FrameLayout previewIssueLayoutContainer;

  @Nullable
  public final View previewSeparator;

  @Nullable
  public final TextView previewTitle;

  @NonNull
  public final SZWebView previewWebView;

  @Nullable
  public final FrameLayout previewWebViewError;

  @Nullable
  public final FrameLayout previewWebViewProgress;

  @Nullable
  public final ProgressBar previewWebViewProgressBar;

  private PreviewFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull AboNavigationBarBinding aboNavigationBar, @Nullable Button previewAboButton,
      @Nullable Button previewBuyButton, @Nullable PreviewIssueItemBinding previewIssueItem,
      @Nullable FrameLayout previewIssueLayoutContainer, @Nullable View previewSeparator,
      @Nullable TextView previewTitle, @NonNull SZWebView previewWebView,
      @Nullable FrameLayout previewWebViewError, @Nullable FrameLayout previewWebViewProgress,
      @Nullable ProgressBar previewWebViewProgressBar) {
    this.rootView = rootView;
    this.aboNavigationBar = aboNavigationBar;
    this.previewAboButton = previewAboButton;
    this.previewBuyButton = previewBuyButton;
    this.previewIssueItem = previewIssueItem;
    this.previewIssueLayoutContainer = previewIssueLayoutContainer;
    this.previewSeparator = previewSeparator;
    this.previewTitle = previewTitle;
    this.previewWebView = previewWebView;
    this.previewWebViewError = previewWebViewError;
    this.previewWebViewProgress = previewWebViewProgress;
    this.previewWebViewProgressBar = previewWebViewProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreviewFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout parameters of the layout's root element are not resolved against
    // any container, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, because with true the inflater returns
    // the parent instead of the layout root, and bind needs the layout root; the parent is still
    // passed so it can supply the root's layout params.
    View root = inflater.inflate(R.layout.preview_fragment, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewFragmentBinding bind(@NonNull View rootView) {
    // Only the navigation bar and the web view are required; the other views may be absent.
    int id;
    // The labelled block lets a failed required lookup jump past the constructor call to the
    // shared error path below, with id still holding the id that failed.
    missingId: {
      id = R.id.aboNavigationBar;
      View aboNavigationBar = rootView.findViewById(id);
      if (aboNavigationBar == null) {
        break missingId;
      }
      AboNavigationBarBinding binding_aboNavigationBar = AboNavigationBarBinding.bind(aboNavigationBar);

      Button previewAboButton = rootView.findViewById(R.id.previewAboButton);

      Button previewBuyButton = rootView.findViewById(R.id.previewBuyButton);

      View previewIssueItem = rootView.findViewById(R.id.previewIssueItem);
      PreviewIssueItemBinding binding_previewIssueItem;
      // Once present, the issue item is bound by PreviewIssueItemBinding.bind, which throws if any
      // of its six views is missing; without it the field stays null.
      if (previewIssueItem != null) {
        binding_previewIssueItem = PreviewIssueItemBinding.bind(previewIssueItem);
      } else {
        binding_previewIssueItem = null;
      }

      FrameLayout previewIssueLayoutContainer = rootView.findViewById(R.id.previewIssueLayoutContainer);

      View previewSeparator = rootView.findViewById(R.id.previewSeparator);

      TextView previewTitle = rootView.findViewById(R.id.previewTitle);

      // id is reassigned just before this lookup, so a missing web view reports previewWebView and
      // not the navigation bar id set earlier.
      id = R.id.previewWebView;
      SZWebView previewWebView = rootView.findViewById(id);
      if (previewWebView == null) {
        break missingId;
      }

      FrameLayout previewWebViewError = rootView.findViewById(R.id.previewWebViewError);

      FrameLayout previewWebViewProgress = rootView.findViewById(R.id.previewWebViewProgress);

      ProgressBar previewWebViewProgressBar = rootView.findViewById(R.id.previewWebViewProgressBar);

      // The cast requires the layout root to be a RelativeLayout; any other root type throws
      // ClassCastException here.
      return new PreviewFragmentBinding((RelativeLayout) rootView, binding_aboNavigationBar,
          previewAboButton, previewBuyButton, binding_previewIssueItem,
          previewIssueLayoutContainer, previewSeparator, previewTitle, previewWebView,
          previewWebViewError, previewWebViewProgress, previewWebViewProgressBar);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form, so a missing web view gives a message ending in id/previewWebView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
