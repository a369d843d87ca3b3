/*
 * Base for the info popups. Each text getter reads one string from the fragment arguments and
 * yields null when there are no arguments or no such key. Subclasses override the getters to
 * supply fixed resource texts, and onViewCreated decides on the cancel button from whatever
 * getCancelText returns.
 */
package de.torrera.messages.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.torrera.R;
import de.torrera.messages.ActionMessagePopupFragment;

/**
 * Popup whose texts come from its arguments: ARG_MESSAGE, ARG_SUB_MESSAGE, "argAction" and
 * "argSkipButton". Without a skip text the cancel button is hidden.
 */
public abstract class InfoMessagePopupFragment extends ActionMessagePopupFragment {

    private String getArgument(String key) {
        return getArguments() != null ? getArguments().getString(key) : null;
    }

    protected String getTitleText() {
        return getArgument(ARG_MESSAGE);
    }

    protected String getSubtitleText() {
        return getArgument(ARG_SUB_MESSAGE);
    }

    protected String getActionText() {
        return getArgument("argAction");
    }

    protected String getCancelText() {
        return getArgument("argSkipButton");
    }

    protected boolean onCancelClicked() {
        return true;
    }

    protected boolean isBigPopup() {
        return false;
    }

    protected int getContentLayoutId() {
        return R.layout.inapp_message_popup_content;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The outer layout is shared by every info popup; the content block comes from
        // getContentLayoutId, which subclasses replace.
        return inflater.inflate(R.layout.inapp_message_popup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only null hides the button, so an empty skip text still shows it. Because the check
        // calls getCancelText, a subclass that overrides it with fixed text, such as
        // RatePopupFragment, keeps its button.
        if (getCancelText() == null) {
            mCancelButton.setVisibility(View.GONE);
        }
    }
}
