/*
 * Asks whether favourites should be kept or deleted, using a radio group, and enables the action
 * button only once a choice is made. The chosen option becomes a result code. The code is sent to
 * the target fragment through onActivityResult, or else to a hosting activity that implements
 * ActionMessageActivityCallback. Cancelling sends code 0 the same way. Subclasses reuse this flow
 * and change the layout, texts and the data returned by getIntentData.
 */
package de.torrera.messages.archive;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.messages.ActionMessagePopupFragment;

public class ArchiveDeleteFavoriteMessagePopupFragment extends ActionMessagePopupFragment implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Result codes sent on action. 0 is used for cancel and for no choice.
	 */
	public static final int DELETE_FAVORITES_RESULT_DELETE_FAVORITES = 1;
	public static final int DELETE_FAVORITES_RESULT_NOT_DELETE_FAVORITES = 2;

	/**
	 * Both may be null when the inflated layout lacks them. Every use checks for this.
	 */
	protected RadioButton mKeepButton;
	protected RadioButton mDeleteButton;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.archive_delete_favorites_message_popup_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		RadioGroup radioGroup = view.findViewById(R.id.popupDeleteRadioGroup);
		if (radioGroup != null)
			radioGroup.setOnCheckedChangeListener(this);

		// With neither button in the layout the action button starts enabled. Otherwise it starts
		// enabled only if one of them is already checked.
		mKeepButton = view.findViewById(R.id.popupDeleteKeepFavoritesRadioBtn);
		mDeleteButton = view.findViewById(R.id.popupDeleteDeleteFavoritesRadioBtn);

		// set action button with a default selection
		if ((mKeepButton == null && mDeleteButton == null) || (mKeepButton != null && mKeepButton.isChecked()) || (mDeleteButton != null && mDeleteButton.isChecked()))
			mActionButton.setEnabled(true);
		else
			mActionButton.setEnabled(false);
	}

	@Override
	protected boolean isBigPopup() {
		return true;
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.archiveDeleteFavoritesConfirmationMsg);
	}

	@Override
	protected String getSubtitleText() {
		return null;
	}

	@Override
	protected String getCancelText() {
		return getString(R.string.archiveDeleteFavoritesConfirmationCancel);
	}

	@Override
	protected String getActionText() {
		return getString(R.string.archiveDeleteFavoritesConfirmationNext);
	}

	/**
	 * Returns no data here. Subclasses override it to add result data, which only the target
	 * fragment path receives.
	 */
	protected Intent getIntentData() {
		return null;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
		// Enables the action button as soon as either button is checked, whatever checkedId says.
		if ((mKeepButton != null && mKeepButton.isChecked()) || (mDeleteButton != null && mDeleteButton.isChecked()))
			mActionButton.setEnabled(true);
		else
			mActionButton.setEnabled(false);
	}

	@Override
	protected boolean onCancelClicked() {
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
		} else {
			if (getActivity() instanceof ActionMessageActivityCallback) {
				((ActionMessageActivityCallback) getActivity()).onActionPopupResult(0, null);
			}
		}
		return true;
	}

	@Override
	protected boolean onActionClicked() {
		// Keep checked gives 2. Delete checked gives 1. Delete present but unchecked gives 0. With
		// no delete button and keep unchecked the default 1 stands.
		int result = DELETE_FAVORITES_RESULT_DELETE_FAVORITES;
		if (mKeepButton != null && mKeepButton.isChecked())
			result = DELETE_FAVORITES_RESULT_NOT_DELETE_FAVORITES;
		else if (mDeleteButton != null && !mDeleteButton.isChecked())
			result = 0;
		// The activity callback gets only the code, never getIntentData.
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), result, getIntentData());
		} else {
			if (getActivity() instanceof ActionMessageActivityCallback) {
				((ActionMessageActivityCallback) getActivity()).onActionPopupResult(result, null);
			}
		}
		return true;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Dismissing by back or outside touch tells only a target fragment, not the activity, with
		// code 0.
		if (getTargetFragment() != null) {
			getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SZApp.get().getGA().trackScreen(getActivity(), "overlay_ausgaben_loeschen_gespeicherte", this.getClass().getName());
	}
}
