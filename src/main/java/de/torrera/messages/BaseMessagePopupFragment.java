/*
 * Base dialog fragment for message popups: it wires an optional close button, shows message and
 * sub-message strings from the fragment arguments, and leaves dialog styling to subclasses.
 * customizeDialog is applied once in onCreateDialog. customizeDialogWindow is reapplied on every
 * resume and configuration change, so the window follows the current screen. On smartphones a
 * configuration change re-inflates the content layout in place and replays onViewCreated and
 * onResume, so subclasses rebind their views. setArguments also pushes new text into a view that
 * already exists.
 */
package de.torrera.messages;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import de.torrera.R;
import de.torrera.SZDialogFragment;

public abstract class BaseMessagePopupFragment extends SZDialogFragment implements View.OnClickListener {

    /**
     * Bundle keys read by onResume and setArguments; a missing key leaves the current text
     * unchanged rather than clearing it.
     */
    public static final String ARG_MESSAGE = "ARG_MESSAGE";
    public static final String ARG_SUB_MESSAGE = "ARG_SUB_MESSAGE";

    protected TextView mTextView;
    protected TextView mSubTextView;
    protected View mCloseBtn;


    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCloseBtn = view.findViewById(R.id.popupCloseBtn);
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(this);
        }
        mTextView = (TextView) view.findViewById(R.id.popupMessageTxt);
        mSubTextView = (TextView) view.findViewById(R.id.popupMessageSubTxt);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (App.get().isSmartphone(getContext())) {
            View contentView = getView().findViewById(android.R.id.content);
            // The swap only happens when a subclass returns a positive id from getContentLayoutId;
            // the default of -1 turns it off.
            if (contentView != null && contentView.getParent() != null && getContentLayoutId() > 0) {
                ViewGroup parent = (ViewGroup) contentView.getParent();
                // Inflated against the old parent so it gets matching layout params, but attached
                // by hand so it can take the old view's index and id.
                View newContent = getLayoutInflater().inflate(getContentLayoutId(), parent, false);
                int index = parent.indexOfChild(contentView);
                parent.removeView(contentView);
                parent.addView(newContent, index);
                newContent.setId(contentView.getId());
                // Passing the new content view reruns the lookups in every subclass, so fields
                // such as mTextView point at the fresh views; onResume then refills them.
                onViewCreated(newContent, null);
                onResume();
            }
        }

        if (getDialog() != null) {
            customizeDialogWindow(getDialog().getWindow());
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseBtn) {
            // Uses cancel rather than dismiss, so the dialog's cancel path runs before it closes.
            getDialog().cancel();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        customizeDialog(dialog);
        return dialog;
    }


    @Override
    public void onResume() {
        super.onResume();

        if (getArguments() != null) {
            if (mTextView != null && getArguments().getString(ARG_MESSAGE) != null) {
                mTextView.setText(getArguments().getString(ARG_MESSAGE));
            }
            if (mSubTextView != null && getArguments().getString(ARG_SUB_MESSAGE) != null) {
                mSubTextView.setText(getArguments().getString(ARG_SUB_MESSAGE));
            }
        }

        if (getDialog() != null) {
            customizeDialogWindow(getDialog().getWindow());
        }
    }


    protected abstract void customizeDialog(Dialog dialog);

    protected abstract void customizeDialogWindow(Window dialogWindow);

    protected abstract boolean isSidePopup();

    /**
     * Layout id for the smartphone re-inflation in onConfigurationChanged; any value of zero or
     * below skips it.
     */
    protected int getContentLayoutId() {
        return -1;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Only updates a view that exists; before that, onResume picks the stored arguments up
        // instead.
        if (getView() != null && getArguments() != null) {
            if (mTextView != null && getArguments().getString(ARG_MESSAGE) != null) {
                mTextView.setText(getArguments().getString(ARG_MESSAGE));
            }
            if (mSubTextView != null && getArguments().getString(ARG_SUB_MESSAGE) != null) {
                mSubTextView.setText(getArguments().getString(ARG_SUB_MESSAGE));
            }
        }
    }
}
