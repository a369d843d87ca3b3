/*
 * Shows an update prompt driven by two argument flags: with "argAppUpdate" the action opens the
 * app's store page, and with "argForcedUpdate" the prompt can be neither cancelled nor closed. A
 * missing arguments bundle counts as neither flag.
 */
package de.torrera.messages.info;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.obnomex.util.AppsUtil;

/**
 * App or system update prompt. An app update opens the store page. A mandatory update
 * ("argForcedUpdate") cannot be dismissed.
 */
public class ForcedUpdateMessagePopupFragment extends InfoMessagePopupFragment {

    private boolean isMandatory() {
        return getArguments() != null && getArguments().getBoolean("argForcedUpdate");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancelable off, the back key and taps outside no longer dismiss the dialog.
        setCancelable(!isMandatory());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isMandatory() && mCloseBtn != null) {
            mCloseBtn.setVisibility(View.GONE);
        }
    }

    protected boolean onActionClicked() {
        if (getArguments() != null && getArguments().getBoolean("argAppUpdate")) {
            try {
                // Any failure here, such as no app to handle the store link, is swallowed, so the
                // tap simply opens nothing.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppsUtil.getStoreLink(getActivity().getPackageName()))));
            } catch (Throwable ignore) {
            }
        }
        // A mandatory update returns false, the value NoNetworkMessagePopupFragment returns for a
        // popup it keeps open; every other case returns true.
        return !isMandatory();
    }
}
