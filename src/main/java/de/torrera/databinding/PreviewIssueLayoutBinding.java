/*
 * Binds the preview_issue_layout tree, in which every child this class exposes is required,
 * including an inline header. inflate passes the layout root to bind. bind checks nine ids in
 * field order and stops at the first one that is missing. The previewIssueItem subtree is handed
 * to PreviewIssueItemBinding.bind as the fourth step, so its six required children are checked
 * before the separator, title and progress views. An exception raised there names the inner id,
 * not one of this class's ids.
 */
package de.torrera.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.torrera.R;

/**
 * Shares several view ids with PreviewFragmentBinding but declares them all non-null, and has no
 * web view or navigation bar field.
 */
public final class PreviewIssueLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button previewAboButton;

  @NonNull
  public final Button previewBuyButton;

  @NonNull
  public final LinearLayout previewInlineHeader;

  /**
   * A nested binding rather than a view, so its six children are reached as
   * previewIssueItem.issueItemTitleTxt and so on, and its root through getRoot.
   */
  @NonNull
  public final PreviewIssueItemBinding previewIssueItem;

  @NonNull
  public final View previewSeparator;

  @NonNull
  public final TextView previewTitle;

  @NonNull
  public final FrameLayout previewWebViewError;

  @NonNull
  public final FrameLayout previewWebViewProgress;

  @NonNull
  public final ProgressBar previewWebViewProgressBar;

  private PreviewIssueLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button previewAboButton, @NonNull Button previewBuyButton,
      @NonNull LinearLayout previewInlineHeader,
      @NonNull PreviewIssueItemBinding previewIssueItem, @NonNull View previewSeparator,
      @NonNull TextView previewTitle, @NonNull FrameLayout previewWebViewError,
      @NonNull FrameLayout previewWebViewProgress,
      @NonNull ProgressBar previewWebViewProgressBar) {
    this.rootView = rootView;
    this.previewAboButton = previewAboButton;
    this.previewBuyButton = previewBuyButton;
    this.previewInlineHeader = previewInlineHeader;
    this.previewIssueItem = previewIssueItem;
    this.previewSeparator = previewSeparator;
    this.previewTitle = previewTitle;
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
  public static PreviewIssueLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreviewIssueLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the returned view is the layout root that bind expects; the parent
    // only supplies layout params here.
    View root = inflater.inflate(R.layout.preview_issue_layout, parent, false);
    // attachToParent true requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreviewIssueLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id naming the view that was not found,
    // skipping the constructor.
    missingId: {
      id = R.id.previewAboButton;
      Button previewAboButton = rootView.findViewById(id);
      if (previewAboButton == null) {
        break missingId;
      }

      id = R.id.previewBuyButton;
      Button previewBuyButton = rootView.findViewById(id);
      if (previewBuyButton == null) {
        break missingId;
      }

      id = R.id.previewInlineHeader;
      LinearLayout previewInlineHeader = rootView.findViewById(id);
      if (previewInlineHeader == null) {
        break missingId;
      }

      id = R.id.previewIssueItem;
      View previewIssueItem = rootView.findViewById(id);
      if (previewIssueItem == null) {
        break missingId;
      }
      // If the item subtree lacks one of its views, PreviewIssueItemBinding.bind throws with that
      // inner id, and the lookups after this point do not run.
      PreviewIssueItemBinding binding_previewIssueItem = PreviewIssueItemBinding.bind(previewIssueItem);

      id = R.id.previewSeparator;
      View previewSeparator = rootView.findViewById(id);
      if (previewSeparator == null) {
        break missingId;
      }

      id = R.id.previewTitle;
      TextView previewTitle = rootView.findViewById(id);
      if (previewTitle == null) {
        break missingId;
      }

      id = R.id.previewWebViewError;
      FrameLayout previewWebViewError = rootView.findViewById(id);
      if (previewWebViewError == null) {
        break missingId;
      }

      id = R.id.previewWebViewProgress;
      FrameLayout previewWebViewProgress = rootView.findViewById(id);
      if (previewWebViewProgress == null) {
        break missingId;
      }

      id = R.id.previewWebViewProgressBar;
      ProgressBar previewWebViewProgressBar = rootView.findViewById(id);
      if (previewWebViewProgressBar == null) {
        break missingId;
      }

      // Requires a RelativeLayout root; another root type throws ClassCastException.
      return new PreviewIssueLayoutBinding((RelativeLayout) rootView, previewAboButton,
          previewBuyButton, previewInlineHeader, binding_previewIssueItem, previewSeparator,
          previewTitle, previewWebViewError, previewWebViewProgress, previewWebViewProgressBar);
    }
    // Shared error path for all nine required lookups: the resource name of the failed id goes
    // into the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
