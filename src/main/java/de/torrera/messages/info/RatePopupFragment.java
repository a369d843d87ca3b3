/*
 * Rating prompt with three choices. Action and cancel go through the inherited click handling to
 * RatePopup's rate and later handlers, while a third "never" button is wired here. Its texts come
 * from string resources rather than arguments, so the cancel ("later") button is always shown.
 */
package de.torrera.messages.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.uilib.RatePopup;

import de.torrera.R;

/**
 * Asks for a store rating: rate, later or never, as RatePopup handles them.
 */
public class RatePopupFragment extends InfoMessagePopupFragment {

    protected View mNeverButton;

    protected String getTitleText() {
        // The title resource is a format string that gets the app name put into it.
        return String.format(getString(R.string.ratePopupTitle), getString(R.string.app_name));
    }

    protected String getSubtitleText() {
        return getString(R.string.ratePopupMsg);
    }

    protected String getActionText() {
        return getString(R.string.ratePopupRate);
    }

    protected String getCancelText() {
        return getString(R.string.ratePopupLater);
    }

    protected boolean onActionClicked() {
        RatePopup.handleRateBtn(getActivity());
        return true;
    }

    protected boolean onCancelClicked() {
        RatePopup.handleLaterBtn(getActivity());
        return true;
    }

    @Override
    public void onClick(View view) {
        // The never button is not known to the base class, so it is caught here and dismissed
        // directly. Every other view falls through to the inherited action and cancel handling.
        if (view == mNeverButton) {
            RatePopup.handleNeverBtn(getActivity());
            dismiss();
        } else {
            super.onClick(view);
        }
    }

    protected int getContentLayoutId() {
        return R.layout.rate_popup_content;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_popup_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The result is used without a null check, so rate_popup_fragment must contain this id or
        // the view setup throws.
        mNeverButton = view.findViewById(R.id.popupRateNagativeBtn);
        mNeverButton.setOnClickListener(this);
    }
}
