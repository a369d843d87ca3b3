/*
 * A base dialog fragment that picks its theme from arguments, sends the back key to child
 * fragments before closing, and forwards dismissal to an optional listener. onCreate applies
 * getStyle through setStyle, and onCreateDialog builds a Dialog whose back handling first asks
 * handleBackPressed. onDismiss calls the listener before the superclass. show falls back to a
 * commit that allows state loss when the normal show throws IllegalStateException.
 */
package de.torrera;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.model.PdfDocument;

/** {@link SZDialogFragment} is a base dialog fragment class which handles
 * the dialog style, back press and dismiss listener. */
public abstract class SZDialogFragment extends P4PDialogFragment {

    //region fields
    protected DialogInterface.OnDismissListener mDialogDismissListener = null;

    public static final String ARG_STYLE_CUSTOM = "argStyleCustom";
    public static final String ARG_STYLE_POPUP = "argStylePopup";

    protected MainActivity.DOCUMENT_OPEN_RESULT onDocumentClicked(PdfDocument document, boolean isPreview) {
        return getMainActivity().onDocumentClicked(document, isPreview);
    }

    /**
     * Set in onResume on a clickable root view, so a tap on that view dismisses the dialog.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    //endregion

    //region inflater

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key closes the dialog only when handleBackPressed returns false.
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                if(handleBackPressed()){
                    //attached fragment handled backpresed
                }else {
                    super.onBackPressed();
                }
            }
        };
        // Attached only if the listener is set before the dialog is built; later changes reach
        // onDismiss through the field.
        if(mDialogDismissListener != null){
            dialog.setOnDismissListener(mDialogDismissListener);
        }
        return dialog;
    }

    /**
     * Returns false only when the child back stack is empty; otherwise the back press is consumed.
     * Only the first child fragment is examined, and it is popped only if it is an SZFragment that
     * did not handle the press itself. Any other child consumes the press without a pop.
     */
    public boolean handleBackPressed(){
        if(getChildFragmentManager().getBackStackEntryCount() == 0){
            return false;
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment current = null;
        if(fm.getFragments() != null){
            current = fm.getFragments().get(0);
        }

        if(current != null && current instanceof SZFragment && !((SZFragment)current).handleBackPressed()){
            fm.popBackStackImmediate();
        }
        return true;
    }
    //endregion

    //region public methods

    public BaseActivity getMainActivity() {
        return (BaseActivity) getActivity();
    }

    public NavigationFragment getNavigationFragment() {
        return (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) ? (NavigationFragment) getParentFragment() : null;
    }

    //region protected methods

    protected boolean isPopupStyle(){
        // With no arguments, or with the key missing, popup style is the default.
        return getArguments() != null ? getArguments().getBoolean(ARG_STYLE_POPUP, true) : true;
    }

    /**
     * The order of checks sets the theme. A custom style other than -1 wins, then popup style.
     * Otherwise, for example, with popup false in a fullscreen activity below Android M, the
     * FullScreen theme is used. Any error reading the window falls through to the regular theme.
     */
    protected int getStyle(){
        if(getArguments() != null && getArguments().getInt(ARG_STYLE_CUSTOM, -1) != -1){
            return getArguments().getInt(ARG_STYLE_CUSTOM, -1);
        }else if(isPopupStyle()) {
            return R.style.AppTheme_DialogPopupFragmentTheme;
        }else{

            try {
                boolean fullscreen = (getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                if (fullscreen && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return R.style.AppTheme_DialogFragmentTheme_FullScreen;
                }
            }catch(Throwable t){}

            return R.style.AppTheme_DialogFragmentTheme;
        }
    }

    public boolean isPortrait(){
        return App.get().isPortrait(getActivity());
    }

    public boolean isSmartphone() {
        return App.get().isSmartphone(getActivity());
    }

    public boolean isTablet() {
        return !isSmartphone();
    }

    //endregion


    //region lifecycle

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // On tablets a cancel also dismisses the fragment explicitly.
        if(isTablet()){
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, getStyle());
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getView() != null && getView().isClickable()){
            getView().setOnClickListener(dismissListener);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(mDialogDismissListener != null){
            // The listener receives the fragment's own dialog from getDialog(), not the argument.
            mDialogDismissListener.onDismiss(getDialog());
        }
        super.onDismiss(dialog);
    }

    //endregion

    //region public
    public void setOnDismissListener(DialogInterface.OnDismissListener listener){
        // The dialog keeps this fragment as its dismiss listener: onDismiss calls the listener
        // and removes the fragment, so setting null removes only the listener.
        mDialogDismissListener = listener;
    }
    //endregion

    @Override
    public void show(FragmentManager manager, String tag){
        //fall back to a commit that allows state loss
        try{
            // The normal show throws IllegalStateException once the manager's state is saved; the
            // catch then adds the fragment anyway and drops any second failure.
            super.show(manager, tag);
        }catch (IllegalStateException e){

            try{
                FragmentTransaction ft = manager.beginTransaction();
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }catch(Throwable t){}

        }
    }

}
