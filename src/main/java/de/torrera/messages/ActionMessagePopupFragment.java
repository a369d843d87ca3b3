/*
 * Adds an action button and a cancel button to the message popup. Each time the fragment resumes,
 * they and the title and subtitle are filled from four abstract text getters. onViewCreated finds
 * the buttons and registers the fragment as their click listener. onClick sends their clicks to
 * onActionClicked or onCancelClicked and dismisses only when the handler returns true. Texts are
 * treated as HTML; a null text clears the matching view, and a null action text also hides the
 * action button.
 */
package de.torrera.messages;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.torrera.R;

public abstract class ActionMessagePopupFragment extends MessagePopupFragment {
    protected TextView mCancelButton;
    protected TextView mActionTxt;
    /**
     * The action button is a plain View holding the clickable area and mActionTxt carries its
     * label, so visibility is set on the button and text on mActionTxt.
     */
    protected View mActionButton;

    protected abstract String getSubtitleText();
    protected abstract String getTitleText();
    protected abstract String getActionText();
    protected abstract String getCancelText();

    /**.
     * @return close dialog
     */
    protected abstract boolean onActionClicked();
    /**.
     * @return close dialog
     */
    protected abstract boolean onCancelClicked();

    @Override
    public void onClick(View view) {
        // Views are matched by identity; clicks on the close button or any other registered view
        // fall through to the base handler, which cancels only for the close button.
        if (view == mActionButton) {
            if (onActionClicked()) dismiss();
        }
        else if (view == mCancelButton) {
            if (onCancelClicked()) dismiss();
        }
        else super.onClick(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume, so these texts overwrite any ARG_MESSAGE or
        // ARG_SUB_MESSAGE text already placed in mTextView and mSubTextView, and a null title or
        // subtitle clears it.
        reloadContent();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups are not null-checked, unlike the close button, so every layout used with
        // this class must contain the action and cancel views.
        mActionButton = view.findViewById(R.id.popupIssueActionBtn);
        mActionTxt = (TextView) view.findViewById(R.id.popupIssueActionTxt);
        mActionButton.setOnClickListener(this);
        mCancelButton = (TextView) view.findViewById(R.id.popupIssueCancelBtn);
        mCancelButton.setOnClickListener(this);
    }

    /**
     * Null checks skip views not yet found or not present in the layout.
     */
    protected void reloadContent() {
        if (mActionTxt != null) {
            if (getActionText() != null) {
                if (mActionButton != null) {
                    mActionButton.setVisibility(View.VISIBLE);
                }
                mActionTxt.setText(Html.fromHtml(getActionText()));
            } else {
                mActionTxt.setText(null);
                if (mActionButton != null) {
                    mActionButton.setVisibility(View.GONE);
                }
            }
        }

        if (mCancelButton != null) {
            if (getCancelText() != null) {
                mCancelButton.setText(Html.fromHtml(getCancelText()));
            } else {
                mCancelButton.setText(null);
            }
        }

        if (mTextView != null) {
            if (getTitleText() != null) {
                mTextView.setText(Html.fromHtml(getTitleText()));
            } else {
                mTextView.setText(null);
            }
        }

        if (mSubTextView != null) {
            if (getSubtitleText() != null) {
                mSubTextView.setText(Html.fromHtml(getSubtitleText()));
            } else {
                mSubTextView.setText(null);
            }
        }

    }

    /**
     * Result callback that takes a request code and an Intent of data.
     */
    public interface ActionMessageActivityCallback {
        void onActionPopupResult(int requestCode, Intent data);
    }
}
