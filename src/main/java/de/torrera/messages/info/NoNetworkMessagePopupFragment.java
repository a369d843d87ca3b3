package de.torrera.messages.info;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.obnomex.util.NetworkMonitor;

/**
 * Offline notice. Once the network is back, the action retries what was refused: 400 opens the
 * issue "argIssue", 401 the bookmark "argBookmarkId", 402 the URL "argUrl" and 403 anything else,
 * reported to the target fragment or else to the activity.
 */
public class NoNetworkMessagePopupFragment extends InfoMessagePopupFragment {

    protected boolean onActionClicked() {
        if (!NetworkMonitor.get().isNetworkActive()) {
            // A retry offer stays open while offline; a plain notice closes.
            return getCancelText() == null;
        }
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Intent data = new Intent();
        data.putExtra("argIssue", (Parcelable) args.getParcelable("argIssue"));
        data.putExtra("extraDownloadOnly", args.getBoolean("extraDownloadOnly"));
        data.putExtra("argBookmarkId", args.getString("argBookmarkId"));
        data.putExtra("argUrl", args.getString("argUrl"));
        int resultCode = args.containsKey("argIssue") ? 400 : args.containsKey("argBookmarkId") ? 401 : args.containsKey("argUrl") ? 402 : 403;

        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
        } else if (getActivity() instanceof ActionMessageActivityCallback) {
            ((ActionMessageActivityCallback) getActivity()).onActionPopupResult(resultCode, data);
        }
        return true;
    }
}
