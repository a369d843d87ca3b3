/*
 * A small prompt with fixed reader bookmark texts: its action button reports RESULT_LOGIN and its
 * skip button reports Activity.RESULT_CANCELED. Each result goes to the target fragment if one is
 * set, and otherwise to the host activity when that activity implements
 * ActionMessageActivityCallback. The Intent sent with either result is always empty.
 */
package de.torrera.messages.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.torrera.R;
import de.torrera.messages.ActionMessagePopupFragment;

public class BookmarkNotLoggedInMessagePopupFragment extends ActionMessagePopupFragment {
    /**
     * Differs from the issue popup's codes 100 to 102, so a receiver that handles both popups can
     * tell the results apart.
     */
    public static final int RESULT_LOGIN = 201;


    protected String getTitleText() {
        return getString(R.string.readerBookmarkNotLoggedInTxt);
    }

    protected String getActionText() {
        return getString(R.string.readerBookmarkNotLoggedInLoginBtn);
    }

    protected String getSubtitleText() {
        return null;
    }

    protected String getCancelText() {
        return getString(R.string.readerBookmarkNotLoggedInSkip);
    }

    /**
     * Carries no extras, so a receiver must not expect document data here.
     */
    protected Intent getResultIntent() {
        Intent i = new Intent();

        return i;
    }

    protected boolean onActionClicked() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_LOGIN, getResultIntent());
        } else {
            Activity activity = getActivity();
            if (activity instanceof ActionMessageActivityCallback) {
                ((ActionMessageActivityCallback) activity).onActionPopupResult(RESULT_LOGIN, getResultIntent());
            }
        }

        return true;
    }

    /**
     * Without a target fragment or a callback activity, the cancel is not delivered anywhere.
     */
    protected boolean onCancelClicked() {
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getResultIntent());
        } else {
            Activity activity = getActivity();
            if (activity instanceof ActionMessageActivityCallback) {
                ((ActionMessageActivityCallback) activity).onActionPopupResult(Activity.RESULT_CANCELED, getResultIntent());
            }
        }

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
        return inflater.inflate(R.layout.inapp_message_popup_fragment, container, false);
    }
}
