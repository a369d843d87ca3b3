package de.torrera.messages.info;

import de.torrera.BaseActivity;
import de.torrera.R;

/**
 * Tells a reader who is not logged in that the online archive needs a login, and offers it.
 */
public class SZArchiveMessagePopupFragment extends InfoMessagePopupFragment {

    protected String getTitleText() {
        return getString(R.string.szArchivePopupTitle);
    }

    protected String getSubtitleText() {
        return getString(R.string.szArchivePopupMsg);
    }

    protected String getActionText() {
        return getString(R.string.szArchivePopupLoginBtn);
    }

    protected String getCancelText() {
        return getString(R.string.szArchivePopupCancelBtn);
    }

    protected boolean onActionClicked() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoginDialog();
        }
        return true;
    }
}
