/*
 * Shows a purchase screen as a dialog fragment that hosts two child fragments: a single-issue
 * purchase in one container and the subscription offers in another. The host's arguments are
 * copied into each child's arguments together with an "argMainItem" flag, and exactly one child
 * gets true; subclasses choose which one through isAboInMainContainer. On resume the screen is
 * tracked, the fragment registers for "evAppInitDone", and the subscription container is shown or
 * hidden from SZApp's externalAboDisabled flag, which uiEvent re-reads when that event arrives.
 * The close button dismisses matching big popups, asks MainActivity to return to the kiosk, and
 * then dismisses this dialog.
 */
package de.torrera.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.KioskMoreFragment;
import de.torrera.MainActivity;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZDialogFragment;
import de.torrera.model.tracking.c1sdk.C1;

import java.util.List;

public class AboFragment extends SZDialogFragment implements View.OnClickListener, EvReceiver {

    public static final String ARG_PRODUCT = "argProduct";
    public static final String ARG_DOCUMENT = "argIssue";

    protected BuySingleIssueFragment mBuySingle;
    protected BuyAboFragment mBuyAbo;
    protected View mCloseBtn;

    /**
     * Copies every host argument, such as product and document, so both children read the same
     * values, then adds the main flag. A null host bundle yields a bundle that holds only the
     * flag. Because this is a copy, later host changes reach the children only through the
     * setArguments override.
     */
    private Bundle createChildArguments(boolean main){
        Bundle arguments = new Bundle();

        if (getArguments() != null)
            arguments.putAll(getArguments());
        arguments.putBoolean("argMainItem", main);
        return arguments;
    }

    private void reloadExtenalAboButtons(){
        // True from externalAboDisabled hides the subscription container (GONE), and false shows
        // it. The child fragment inside stays attached either way.
        boolean visibilty = SZApp.get().externalAboDisabled();

        View container = getView().findViewById(R.id.aboAbosContainer);
        if (container != null)
            container.setVisibility(visibilty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled here; a click on any other view does nothing.
        if (v == mCloseBtn){
            if (getActivity() != null) {
                // Bigpopups schliessen
                List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (Fragment f : fragments) {
                        // A fragment is dismissed only if it is tagged "bigPopup" and is a
                        // KioskMoreFragment; other fragments with that tag stay open.
                        if (f != null && f.getTag() != null && f.getTag().equals("bigPopup")) {
                            if (f instanceof KioskMoreFragment) {
                                ((DialogFragment) f).dismiss();
                            }
                        }
                    }
                }

                // The kiosk navigation runs only when the host is MainActivity, but dismiss below
                // runs in every case, even without an activity.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).gotoKioskFragment();
            }

            dismiss();
        }
    }

    @Override
    protected boolean isPopupStyle() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.abo_fragment, container, false);
        mCloseBtn = root.findViewById(R.id.navigationBackBtn);
        mCloseBtn.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses gaScreenName so that each subclass reports its own screen name under the same
        // tracking call.
        SZApp.get().getGA().trackScreen(getActivity(), gaScreenName(), getClass().getName());
        C1.get().trackEvent("paywall");
        reloadExtenalAboButtons();
        // Runs on every resume, so the container can be updated again once app initialisation
        // finishes after this screen opened.
        EV.register("evAppInitDone", this);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Children are looked up by tag first so that instances restored by the child fragment
        // manager are reused rather than added a second time.
        FragmentManager fm = getChildFragmentManager();
        mBuySingle = (BuySingleIssueFragment)fm.findFragmentByTag("buySingle");

        if (mBuySingle == null){
            mBuySingle = new BuySingleIssueFragment();
            // The single-issue child is main exactly when the subscription child is not. With the
            // default of true, subscriptions get argMainItem=true and the single issue gets false.
            mBuySingle.setArguments(createChildArguments(!isAboInMainContainer()));

            fm.beginTransaction()
                    .add(R.id.aboSingleContainer, mBuySingle, "buySingle")
                    .commit();
        }

        mBuyAbo = (BuyAboFragment)fm.findFragmentByTag("buyAbo");
        if (mBuyAbo == null){
            mBuyAbo = new BuyAboFragment();
            mBuyAbo.setArguments(createChildArguments(isAboInMainContainer()));

            fm.beginTransaction()
                    .add(R.id.aboAbosContainer, mBuyAbo, "buyAbo")
                    .commit();
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        // Both fields are null until onViewCreated, so arguments set earlier are only stored and
        // are copied to the children when they are created.
        if (mBuySingle != null)
            mBuySingle.setArguments(createChildArguments(!isAboInMainContainer()));
        if (mBuyAbo != null)
            mBuyAbo.setArguments(createChildArguments(isAboInMainContainer()));
    }

    public PdfDocument getDocument(){
        return null;
    }

    protected String gaScreenName(){
        return "abo_angebote";
    }

    /**
     * Decides which child is rendered as the main item; AboSingleIssueFragment overrides it to
     * false.
     */
    protected boolean isAboInMainContainer(){
        return true;
    }

    @Override
    public boolean uiEvent(String action, Object data) {
        // Returns true only for a handled event. When the fragment is detached or the action is
        // null, it returns false without touching the view.
        if (!isAdded())
            return false;
        if (action == null)
            return false;
        if (action.equals("evAppInitDone")){
            reloadExtenalAboButtons();
            return true;
        }

        return false;
    }



}
