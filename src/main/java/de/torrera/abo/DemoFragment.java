/*
 * Full-screen dialog that hosts two child fragments, a DemoIssueFragment and a BuyAboFragment,
 * plus a close button. Its arguments reach both children: DemoIssueFragment gets them unchanged,
 * while BuyAboFragment gets a copy with "argMainItem" forced to false. On each resume it tracks
 * the screen and shows or hides the BuyAboFragment container according to the app's external-abo
 * flag. It also listens for "evAppInitDone" so that flag is read again once app initialisation
 * finishes.
 */
package de.torrera.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import de.torrera.MainActivity;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZDialogFragment;
import de.torrera.model.tracking.c1sdk.C1;

public class DemoFragment extends SZDialogFragment implements View.OnClickListener, EvReceiver{

    private DemoIssueFragment mDemoIssue;
    private BuyAboFragment mBuyAbo;
    private View mCloseBtn;
    
    
    /**
     * Returns null when this fragment has no arguments. Otherwise it returns a new Bundle holding
     * every argument with "argMainItem" overridden, so {argMainItem=true, x=1} becomes
     * {argMainItem=false, x=1} and this fragment's own bundle is left as it was.
     */
    private Bundle createChildArguments(){
        Bundle arg = null;
        if(getArguments() != null){
            arg = new Bundle();
            arg.putAll(getArguments());
            arg.putBoolean("argMainItem",false);
        }
        return arg;
    }
    
    private void reloadExtenalAboButtons(){
        boolean hide = SZApp.get().externalAboDisabled();
        // Needs a created view, which holds for both callers: onResume, and uiEvent after its
        // isAdded check. A layout without demoAbosContainer is tolerated.
        if(getView().findViewById(R.id.demoAbosContainer) != null) getView().findViewById(R.id.demoAbosContainer).setVisibility(hide ? View.GONE : View.VISIBLE);
        
    }
    
    
    @Override
    public void onClick(View v) {
        if (v == mCloseBtn) {
            // Only a MainActivity host switches to the kiosk screen; the dialog is dismissed
            // whatever the host is.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).gotoKioskFragment();
            }

            dismiss();

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        final View layout = inflater.inflate(R.layout.demo_fragment, container, false);
        
        mCloseBtn = layout.findViewById(R.id.navigationBackBtn);
        mCloseBtn.setOnClickListener(this);
        
        FragmentManager fm = getChildFragmentManager();
        // Children are looked up by tag first so that instances restored after a configuration
        // change are reused instead of being added twice. Only newly created children receive
        // arguments here.
        mDemoIssue = (DemoIssueFragment) fm.findFragmentByTag("demoIssues");
        if (mDemoIssue == null) {
            mDemoIssue = new DemoIssueFragment();
            if (getArguments() != null) {
                mDemoIssue.setArguments(getArguments());
            }
            fm.beginTransaction().add(R.id.demoIssuesContainer, mDemoIssue, "demoIssues").commit();
        }
        mBuyAbo = (BuyAboFragment) fm.findFragmentByTag("demoAbo");
        if (mBuyAbo == null) {
            mBuyAbo = new BuyAboFragment();
            if (getArguments() != null) {
                mBuyAbo.setArguments(createChildArguments());
            }
            fm.beginTransaction().add(R.id.demoAbosContainer, mBuyAbo, "demoAbo").commit();
        }

        return layout;

    }
    
    @Override
    protected boolean isPopupStyle(){
        return false; //full screen than other popups
    }
    
    @Override
    public void onResume() {
        super.onResume();
        SZApp.get().getGA().trackScreen(getActivity(), "demo_ausgaben", getClass().getName());
        C1.get().trackEvent("kiosk");
        reloadExtenalAboButtons();
        // Registration repeats on every resume; uiEvent ignores the event once the fragment is no
        // longer added.
        EV.register("evAppInitDone", this);
    }
    
    
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Before onCreateView both children are null, so only this fragment's bundle is stored.
        // The children pick it up later in onCreateView, split the same way as here.
        if (mDemoIssue != null) mDemoIssue.setArguments(args);
        if (mBuyAbo != null) mBuyAbo.setArguments(createChildArguments());
        
    }
    
    /************************* EV events ****************************************/

    @Override
    public boolean uiEvent(String type, Object arg) {
        if(!isAdded()) return false;
        if(type == null) return false;

        if(type.equals("evAppInitDone")){
            reloadExtenalAboButtons();
            return true;
        }

        return false;

    }

}
