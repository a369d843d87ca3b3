/*
 * Variant of the delete confirmation with pinboard wording. It has no separate text for zero items
 * and hides the sub text. It also uses a smaller popup and its own tracked screen name.
 */
package de.torrera.messages.archive;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import de.torrera.R;

public class PinboardDeleteConfirmationMessagePopupFragment extends ArchiveDeleteConfirmationMessagePopupFragment {

	@Override
	protected void setMessageText() {
		String spaceSaved = getArguments().getString(PinboardDeleteConfirmationMessagePopupFragment.ARG_DELETE_SPACE_SAVED, "");
		int issuesCount = getArguments().getInt(PinboardDeleteConfirmationMessagePopupFragment.ARG_DELETE_ISSUES_COUNT, 1);
		String message;
		// Any count up to 1, including 0 or a negative value, uses the single text. A missing
		// count defaults to 1.
		if (issuesCount > 1)
			message = getString(R.string.pinboardDeleteConfimationMsgMultiple, issuesCount, spaceSaved);
		else
			message = getString(R.string.pinboardDeleteConfimationMsgSingle, issuesCount, spaceSaved);

		Spannable span = new SpannableString(message);
		span.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.colorAccentDark)),
			message.indexOf(spaceSaved),
			message.indexOf(spaceSaved) + spaceSaved.length(),
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		mTextView.setText(span);
		// Hidden instead of filled, unlike the parent, which sets a fixed sub message.
		mSubTextView.setVisibility(View.GONE);
	}

	@Override
	protected boolean isBigPopup() {
		return false;
	}

	@Override
	protected String getScreenName() {
		return "overlay_meine_artikel_geloescht";
	}
}
