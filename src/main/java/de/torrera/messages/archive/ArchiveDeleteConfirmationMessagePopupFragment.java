/*
 * Shows a small popup that reports how many issues were deleted and how much space that freed,
 * both read from the fragment arguments. Each time the fragment resumes, the text is refilled and
 * the screen name is sent to the analytics tracker. Subclasses change the wording and tracked name
 * by overriding setMessageText and getScreenName.
 */
package de.torrera.messages.archive;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.messages.MessagePopupFragment;

public class ArchiveDeleteConfirmationMessagePopupFragment extends MessagePopupFragment {

	public static final String ARG_DELETE_ISSUES_COUNT = "argIssuesCount"; // of type Integer
	public static final String ARG_DELETE_SPACE_SAVED = "argSpaceSaved"; // of type String

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.archive_delete_confimation_message_popup_fragment, container, false);
	}

	@Override
	protected boolean isBigPopup() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// setMessageText reads the arguments and mTextView without checks, so it runs only when
		// both exist.
		if (getArguments() != null && mTextView != null)
			setMessageText();
		SZApp.get().getGA().trackScreen(getActivity(), getScreenName(), this.getClass().getName());
	}

	protected void setMessageText() {
		String spaceSaved = getArguments().getString(ARG_DELETE_SPACE_SAVED, "");
		// A missing count defaults to 1 and so selects the singular message.
		int issuesCount = getArguments().getInt(ARG_DELETE_ISSUES_COUNT, 1);
		String message;
		// A count of 3 picks the multiple text, 1 the single text, and 0 or less the none text.
		// All three get the count and the space text as format arguments.
		if (issuesCount > 1)
			message = getString(R.string.archiveDeleteConfimationMsgMultiple, issuesCount, spaceSaved);
		else if (issuesCount > 0)
			message = getString(R.string.archiveDeleteConfimationMsgSingle, issuesCount, spaceSaved);
		else
			message = getString(R.string.archiveDeleteConfimationMsgNone, issuesCount, spaceSaved);

		Spannable span = new SpannableString(message);
		// Only the first place where the space text appears in the formatted message is coloured.
		span.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorAccentDark)),
			message.indexOf(spaceSaved),
			message.indexOf(spaceSaved) + spaceSaved.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTextView.setText(span);
		mSubTextView.setText(R.string.archiveDeleteConfimationSubMsg);
	}

	protected String getScreenName() {
		return "overlay_ausgaben_geloescht";
	}

}
