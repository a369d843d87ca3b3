/*
 * Builds the confirmation popup for deleting everything in one group, reusing the parent's
 * keep/delete radio choice and its result delivery. It swaps in its own layout, button texts and
 * title. The title is formed from the group name passed under ARG_DELETE_GROUP_NAME. The same name
 * is sent back in the Intent from getIntentData when the action is confirmed. Once the parent has
 * bound the two radio buttons, their labels are replaced by texts in which an image placeholder
 * shows an icon.
 */
package de.torrera.messages.archive;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import de.torrera.R;
import de.torrera.gui.CenteredImageSpan;

import java.util.Locale;

public class ArchiveDeleteAllFavoriteMessagePopupFragment extends ArchiveDeleteFavoriteMessagePopupFragment {

	/**
	 * Read by getTitleText for the title and copied unchanged into the result Intent by
	 * getIntentData.
	 */
	public static final String ARG_DELETE_GROUP_NAME = "argGroupName"; // of type String

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.archive_delete_all_favorites_message_popup_fragment, container, false);
	}

	@Override
	protected String getTitleText() {
		// With a postfix text X, the name "News" becomes "News-X". "NewsX" or "newsx" stay as they
		// are, because the suffix test ignores case. Without a group name the title shows the
		// postfix alone.
		String groupName = null;

		if (getArguments() != null)
			groupName = getArguments().getString(ARG_DELETE_GROUP_NAME);

		if (groupName != null && !groupName.toLowerCase(Locale.getDefault()).endsWith(getString(R.string.archiveDeleteAllGroupPostFix).toLowerCase(Locale.getDefault())))
			groupName += "-" + getString(R.string.archiveDeleteAllGroupPostFix);

		return getString(R.string.archiveDeleteAllConfirmationMsg, (groupName != null) ? groupName : getString(R.string.archiveDeleteAllGroupPostFix));
	}

	@Override
	protected String getCancelText() {
		return getString(R.string.archiveDeleteAllConfirmationCancel);
	}

	@Override
	protected String getActionText() {
		return getString(R.string.archiveDeleteAllConfirmationNext);
	}

	@Override
	protected Intent getIntentData() {
		// Without arguments the target fragment gets null data. With arguments the extra is set
		// even if the group name inside is null.
		if (getArguments() != null) {
			Intent data = new Intent();
			data.putExtra(ArchiveDeleteAllFavoriteMessagePopupFragment.ARG_DELETE_GROUP_NAME, getArguments().getString(ArchiveDeleteAllFavoriteMessagePopupFragment.ARG_DELETE_GROUP_NAME));
			return data;
		}
		return null;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Must run after super.onViewCreated, which looks up mDeleteButton and mKeepButton. A
		// button missing from the layout is skipped by setTextWithIcon's null check.
		setTextWithIcon(getString(R.string.archiveDeleteAllFavoritesConfirmationOptionDelete), mDeleteButton);
		setTextWithIcon(getString(R.string.archiveDeleteAllFavoritesConfirmationOptionKeep), mKeepButton);
	}

	// replaces the image placeholder in the text with the unlocked icon
	private void setTextWithIcon(String str, TextView view) {
		if (view == null)
			return;

		if (str == null || str.length() == 0)
			return;

		SpannableString spannableStr = new SpannableString(str);

		// Only the first occurrence of the placeholder is replaced. A text without one is set as
		// plain text.
		String placeholder = getString(R.string.imagePlaceholder);
		int index = str.indexOf(placeholder);

		if (index != -1) {
			Drawable drawable = getResources().getDrawable(R.drawable.article_unlocked);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

			CenteredImageSpan span = new CenteredImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE, view);
			// The span covers exactly the placeholder characters, so the icon is drawn in their
			// place.
			spannableStr.setSpan(span, index, index + placeholder.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			// Clears any transformation of the button text, so the view shows the spannable as
			// built, with its icon span.
			view.setTransformationMethod(null);
		}

		view.setText(spannableStr);
	}

}
