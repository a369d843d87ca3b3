/*
 * A base fragment that gives subclasses the hosting MainActivity, a NavigationFragment parent, the
 * device form factor, and a back-press chain through child fragments that SZDialogFragment also
 * calls into.
 */
package de.torrera;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.PdfDocument;

/** {@link SZFragment} is a base fragment class which handles the fragment
 * parent connection and back press handling. */
public abstract class SZFragment extends P4PFragment {

    //region public methods
    public MainActivity getMainActivity() {
        // The cast throws ClassCastException when the fragment is hosted by any other activity.
        return (MainActivity) getActivity();
    }

    public NavigationFragment getNavigationFragment(){
        return (getParentFragment() != null && getParentFragment() instanceof NavigationFragment) ? (NavigationFragment)getParentFragment(): null;
    }

    /**
     * True only while the fragment is resumed and not being removed.
     */
    public boolean canHandleUIEvent() {
        return isResumed()
                && !isRemoving();
    }

    protected MainActivity.DOCUMENT_OPEN_RESULT onDocumentClicked(PdfDocument document, boolean isPreview) {
        return getMainActivity().onDocumentClicked(document, isPreview);
    }

    public boolean isPortrait(){
        return App.get().isPortrait(getActivity());
    }

    /**
     * Works like the dialog version: it pops the first child only when that child is an SZFragment
     * that did not handle the press. Any Throwable, such as an empty fragment list with a
     * non-empty back stack, gives false.
     */
    public boolean handleBackPressed(){
        try {
            if (getChildFragmentManager() == null) {
                return false;
            }
            if (getChildFragmentManager().getBackStackEntryCount() == 0) {
                return false;
            }

            FragmentManager fm = getChildFragmentManager();
            Fragment current = fm.getFragments().get(0);
            if (current != null && current instanceof SZFragment && !((SZFragment) current).handleBackPressed()) {
                fm.popBackStackImmediate();
            }
            return true;
        }catch(Throwable t){ }

        return false;
    }

    public boolean isSmartphone(){
        return App.get().isSmartphone(getActivity());
    }

    public boolean isTablet(){
        return !isSmartphone();
    }

    //endregion

}
