/*
 * Shows the subscription section of the settings screen and keeps it in step with the login and
 * subscription state held by App.get().sso(). onCreateView binds every view field, and onResume
 * relies on those fields when it calls updateLoginState, so the view must exist before the first
 * resume. updateLoginState switches between the logged-in and logged-out containers, fills in the
 * texts, and enables, shows or reorders the item rows of two containers according to the
 * subscription type. Button clicks go through a network check, the SSO model or an offer dialog.
 * SSO events that arrive in uiEvent either refresh the view or re-enable the logout button.
 */
package de.torrera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.SSOModel;

import de.torrera.Consts;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.WebViewDialogFragment;
import de.torrera.model.tracking.c1sdk.C1;

/**
 * Einstellungen Screen - Rubrik Abo
 *
 */
public class SettingsAboFragment extends SettingsBaseContentFragment
        implements View.OnClickListener, EvReceiver
{
    
    /**
     * After updateLoginState has run, exactly one of these two containers is visible;
     * onActivityResult reads that visibility to decide which button click to replay.
     */
    private View mLoggedInContainer;
    private View mLoggedOutContainer;
    
    private TextView mLoggedInTxt;
    private TextView mLoggedInAboDurationTxt;
    private TextView mLoggedInAboTypeTxt;
    
    private View mLoginBtn;
    private View mLogoutBtn;
    private View mOfferBtn;
    
    /**
     * mAboSZContainer and mAboSZ_WContainer share one parent ViewGroup; updateLoginState moves the
     * first before or after the second depending on the subscription type.
     */
    private View mAboSZContainer;
    /**
     * The enabled state of items 1 to 6 is set per subscription type; only items 1, 2 and 5 ever
     * change visibility, and item 1 is shown exactly when items 2 and 5 are hidden.
     */
    private View mAboSZItem1;
    private View mAboSZItem2;
    private View mAboSZItem3;
    private View mAboSZItem4;
    private View mAboSZItem5;
    private View mAboSZItem6;
    
    private View mAboSZ_WContainer;
    private View mAboSZ_WItem1;
    private View mAboSZ_WItem2;
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Registering for these three event types routes them to uiEvent; the refresh right after
        // also covers any state change that happened while the fragment was paused.
        EV.register( "evSSOStateChanged", this );
        EV.register( "evSSOLogout", this );
        EV.register( "evSSOLogoutFailed", this );
        updateLoginState();
        SZApp.get().getGA().trackScreen( getActivity(), "einstellungen_abo", getClass().getName() );
        C1.get().trackEvent("kiosk");
    }
    
    /**
     * Every handled case (no type, S, M, and L or day pass) sets the enabled flags of all eight
     * items, the visibility of items 1, 2 and 5, the type text and the offer button, so no value
     * is left over from an earlier call; the logged-out branch only swaps the two containers.
     */
    private void updateLoginState()
    {
        if ( App.get().sso().isLoggedIn() )
        {
            mLoggedInContainer.setVisibility( View.VISIBLE );
            mLoggedOutContainer.setVisibility( View.GONE );
            
            String username = App.get().sso().getLoggedInFullname();
            // A null or empty full name falls back to the placeholder string; the duration below
            // gets the same fallback.
            if ( username == null || username.length() == 0 )
                username = getString( R.string.settingsAboLoggedInUsernameUnknown );
            
            String aboDuration = App.get().sso().getAboDurationDescription();
            if ( aboDuration == null || aboDuration.length() == 0 )
                aboDuration = getString( R.string.abo_missing );
            
            mLoggedInTxt.setText( getString( R.string.settingsAboLoggedIn, username ) );
            mLoggedInAboDurationTxt.setText( aboDuration );
            
            // indexOfChild gives -1 for a view that is not a child, so the reordering below only
            // works while both containers stay under this same parent.
            ViewGroup parent = ((ViewGroup)mAboSZContainer.getParent());
            
            SSOModel.ABO_TYPE type = App.get().sso().getAboType();
            String aboTypeName = App.get().sso().getAboName();

            // A null type means no subscription: all items are disabled, the offer button is
            // shown, and the return skips the switch.
            if (type == null)
            {
                // Place the SZ container before the SZ_W container.
                if ( parent.indexOfChild(mAboSZContainer) > parent.indexOfChild(mAboSZ_WContainer) )
                {
                    parent.removeView( mAboSZContainer );
                    parent.addView( mAboSZContainer, parent.indexOfChild( mAboSZ_WContainer ) );
                }

                if (aboTypeName == null || aboTypeName.length() == 0)
                {
                    aboTypeName = getString( R.string.settingsAboLoggedInAboTypeNoAbo );
                }

                mLoggedInAboTypeTxt.setText( aboTypeName );

                // Negative Case: kein Abo
                mAboSZContainer.setVisibility( View.VISIBLE );
                mAboSZItem1.setEnabled( false );
                mAboSZItem2.setEnabled( false );
                mAboSZItem3.setEnabled( false );
                mAboSZItem4.setEnabled( false );
                mAboSZItem5.setEnabled( false );
                mAboSZItem6.setEnabled( false );
                mAboSZItem1.setVisibility( View.VISIBLE );
                mAboSZItem2.setVisibility( View.GONE );
                mAboSZItem5.setVisibility( View.GONE );

                mAboSZ_WContainer.setVisibility( View.VISIBLE );
                mAboSZ_WItem1.setEnabled( false );
                mAboSZ_WItem2.setEnabled( false );

                mOfferBtn.setVisibility( View.VISIBLE );
                return;
            }

            switch ( type )
            {
                // S case: every SZ item is disabled while both W items are enabled, and the SZ
                // block is moved below the W block.
                case SZ_DIGITAL_PACKAGE_S: // Abo S - Case
                    // Place the SZ container after the SZ_W container.
                    if ( parent.indexOfChild(mAboSZContainer) < parent.indexOfChild(mAboSZ_WContainer) )
                    {
                        parent.removeView( mAboSZContainer );
                        // Example: with SZ at index 1 and W at 2, removing SZ shifts W to 1, and
                        // inserting at 1 + 1 = 2 places SZ directly after W.
                        parent.addView( mAboSZContainer, parent.indexOfChild( mAboSZ_WContainer ) + 1 );
                    }

                    if (aboTypeName == null || aboTypeName.length() == 0)
                    {
                        aboTypeName = getString( R.string.settingsAboLoggedInAboTypeBasic );
                    }

                    mLoggedInAboTypeTxt.setText( aboTypeName );

                    mAboSZContainer.setVisibility( View.VISIBLE );
                    mAboSZItem1.setEnabled( false );
                    mAboSZItem2.setEnabled( false );
                    mAboSZItem3.setEnabled( false );
                    mAboSZItem4.setEnabled( false );
                    mAboSZItem5.setEnabled( false );
                    mAboSZItem6.setEnabled( false );
                    mAboSZItem1.setVisibility( View.VISIBLE );
                    mAboSZItem2.setVisibility( View.GONE );
                    mAboSZItem5.setVisibility( View.GONE );

                    mAboSZ_WContainer.setVisibility( View.VISIBLE );
                    mAboSZ_WItem1.setEnabled( true );
                    mAboSZ_WItem2.setEnabled( true );

                    mOfferBtn.setVisibility( View.VISIBLE );

                    break;

                // M case: items 2, 3 and 4 are enabled, item 5 is shown but disabled, and item 1
                // is hidden in favour of items 2 and 5.
                case SZ_DIGITAL_PACKAGE_M: // Abo M - Case
                    // Place the SZ container before the SZ_W container.
                    if ( parent.indexOfChild(mAboSZContainer) > parent.indexOfChild(mAboSZ_WContainer) )
                    {
                        parent.removeView( mAboSZContainer );
                        parent.addView( mAboSZContainer, parent.indexOfChild( mAboSZ_WContainer ) );
                    }

                    if (aboTypeName == null || aboTypeName.length() == 0)
                    {
                        aboTypeName = getString( R.string.settingsAboLoggedInAboTypeM );
                    }

                    mLoggedInAboTypeTxt.setText( aboTypeName );

                    mAboSZContainer.setVisibility( View.VISIBLE );
                    mAboSZItem1.setEnabled( false );
                    mAboSZItem2.setEnabled( true );
                    mAboSZItem3.setEnabled( true );
                    mAboSZItem4.setEnabled( true );
                    mAboSZItem5.setEnabled( false );
                    mAboSZItem6.setEnabled( false );
                    mAboSZItem1.setVisibility( View.GONE );
                    mAboSZItem2.setVisibility( View.VISIBLE );
                    mAboSZItem5.setVisibility( View.VISIBLE );

                    mAboSZ_WContainer.setVisibility( View.VISIBLE );
                    mAboSZ_WItem1.setEnabled( true );
                    mAboSZ_WItem2.setEnabled( true );

                    mOfferBtn.setVisibility( View.VISIBLE );

                    break;

                // L and day pass share one branch: every item in both containers is enabled.
                case SZ_DIGITAL_PACKAGE_L:
                case SZ_DAY_PASS: // Abo L - Case
                    // Place the SZ container before the SZ_W container.
                    if ( parent.indexOfChild(mAboSZContainer) > parent.indexOfChild(mAboSZ_WContainer) )
                    {
                        parent.removeView( mAboSZContainer );
                        parent.addView( mAboSZContainer, parent.indexOfChild( mAboSZ_WContainer ) );
                    }

                    if (aboTypeName == null || aboTypeName.length() == 0)
                    {
                        aboTypeName = getString( R.string.settingsAboLoggedInAboTypeL );
                    }

                    mLoggedInAboTypeTxt.setText( aboTypeName );

                    mAboSZContainer.setVisibility( View.VISIBLE );
                    mAboSZItem1.setEnabled( true );
                    mAboSZItem2.setEnabled( true );
                    mAboSZItem3.setEnabled( true );
                    mAboSZItem4.setEnabled( true );
                    mAboSZItem5.setEnabled( true );
                    mAboSZItem6.setEnabled( true );
                    mAboSZItem1.setVisibility( View.VISIBLE );
                    mAboSZItem2.setVisibility( View.GONE );
                    mAboSZItem5.setVisibility( View.GONE );

                    mAboSZ_WContainer.setVisibility( View.VISIBLE );
                    mAboSZ_WItem1.setEnabled( true );
                    mAboSZ_WItem2.setEnabled( true );

                    // The offer button is hidden here because onClick only reacts to a null type,
                    // S or M.
                    mOfferBtn.setVisibility( View.GONE );

                    break;
            }
        }
        else
        {
            // Logged out: the item rows keep whatever state they had, but they are hidden together
            // with the logged-in container.
            mLoggedInContainer.setVisibility( View.GONE );
            mLoggedOutContainer.setVisibility( View.VISIBLE );
        }
    }
    
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate( R.layout.settings_abo_fragment, container, false );
        
        mLoggedInContainer = v.findViewById( R.id.settingsAboLoggedInContainer );
        mLoggedOutContainer = v.findViewById( R.id.settingsAboLoggedOutContainer );
        
        mLoggedInTxt = (TextView)v.findViewById( R.id.settingsAboLoggedInTxt );
        mLoggedInAboDurationTxt = (TextView)v.findViewById( R.id.settingsAboLoggedInAboDurationTxt );
        mLoggedInAboTypeTxt = (TextView)v.findViewById( R.id.settingsAboLoggedInAboTypeTxt );
        
        mLoginBtn = v.findViewById( R.id.settingsAboLoginBtn );
        // All three buttons share this fragment as their listener; onClick tells them apart by
        // comparing references.
        mLoginBtn.setOnClickListener( this );
        
        mLogoutBtn = v.findViewById( R.id.settingsAboLogoutBtn );
        mLogoutBtn.setOnClickListener( this );
        
        mOfferBtn = v.findViewById( R.id.settingsAboOfferBtn );
        mOfferBtn.setOnClickListener( this );
        
        mAboSZContainer = v.findViewById( R.id.settingsAboLoggedInAboSZContainer );
        mAboSZItem1 = v.findViewById(  R.id.settingsAboLoggedInAboSZItem1 );
        mAboSZItem2 = v.findViewById(  R.id.settingsAboLoggedInAboSZItem2 );
        mAboSZItem3 = v.findViewById(  R.id.settingsAboLoggedInAboSZItem3 );
        mAboSZItem4 = v.findViewById(  R.id.settingsAboLoggedInAboSZItem4 );
        mAboSZItem5 = v.findViewById(  R.id.settingsAboLoggedInAboSZItem5 );
        mAboSZItem6 = v.findViewById(  R.id.settingsAboLoggedInAboSZItem6 );
        
        mAboSZ_WContainer = v.findViewById( R.id.settingsAboLoggedInAboSZ_WContainer );
        mAboSZ_WItem1 = v.findViewById(  R.id.settingsAboLoggedInAboSZ_WItem1 );
        mAboSZ_WItem2 = v.findViewById(  R.id.settingsAboLoggedInAboSZ_WItem2 );
        
        return v;
    }
    
    @Override
    protected String getTitle()
    {
        return getString( R.string.settingsAbo );
    }
    
    @Override
    public void onClick( View v )
    {
        if ( v == mLoginBtn )
        {
            // The login dialog opens only when checkNetworkMonitor returns true; the tracking
            // event below is sent either way.
            if (SZApp.get().checkNetworkMonitor( getFragmentManager(), this, null, true, null ))
            {
                getMainActivity().showLoginDialog();
            }
            
            // GA Tracking
            SZApp.get().getGA().trackEvent( "anmelden", null );
        }
        else if ( v == mLogoutBtn )
        {
            // Same network check as for login, but with a logout-specific message passed in.
            if (SZApp.get().checkNetworkMonitor( getFragmentManager(), this, getString(R.string.noNetworkMessageLogout), true, null ))
            {
                // The button is disabled only when logout() returns true, which blocks repeated
                // taps; uiEvent enables it again on evSSOLogout or evSSOLogoutFailed.
                if ( App.get().sso().logout() )
                {
                    mLogoutBtn.setEnabled( false );
                }
            }
            
            // GA Tracking
            SZApp.get().getGA().trackEvent( "abmelden", null );
        }
        else if ( v == mOfferBtn )
        {
            // The type is read again at click time instead of being taken from the displayed
            // state; a null type opens the subscription dialog, S and M open different offer URLs,
            // and any other type does nothing.
            SSOModel.ABO_TYPE aboType = App.get().sso().getAboType();
            if (aboType == null)
            {
                getMainActivity().showAboDialog(null, null);
            }
            else if (aboType == SSOModel.ABO_TYPE.SZ_DIGITAL_PACKAGE_S)
            {
                WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
                Bundle args = new Bundle();
                // The URL and the title are handed to the dialog under the keys "argUrl" and
                // "argTitle".
                args.putString( "argUrl", Consts.get.ABO_OFFER_BASIC );
                args.putString( "argTitle", getString(R.string.aboOfferTitle) );
                webViewDialogFragment.setArguments( args );
                webViewDialogFragment.show( getActivity().getSupportFragmentManager(), "modal" );
            }
            else if (aboType == SSOModel.ABO_TYPE.SZ_DIGITAL_PACKAGE_M)
            {
                WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
                Bundle args = new Bundle();
                args.putString( "argUrl", Consts.get.ABO_OFFER_W );
                args.putString( "argTitle", getString(R.string.aboOfferTitle) );
                webViewDialogFragment.setArguments( args );
                webViewDialogFragment.show( getActivity().getSupportFragmentManager(), "modal" );
            }
        }
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // For request 1000 with result 403, the click is replayed on whichever container is
        // visible, so the login or logout attempt runs again.
        if ( requestCode == 1000 && resultCode == 403 )
        {
            if ( mLoggedInContainer.getVisibility() == View.VISIBLE )
            {
                mLogoutBtn.performClick();
            }
            else if ( mLoggedOutContainer.getVisibility() == View.VISIBLE )
            {
                mLoginBtn.performClick();
            }
        }
    }
    
    @Override
    public boolean uiEvent( String type, Object payLoad )
    {
        // Events that arrive while the fragment is not added are ignored, so getString and the
        // view fields are never used on a detached fragment.
        if ( !isAdded() )
        {
            return false;
        }
        
        if ( type == null )
        {
            return false;
        }
        
        if ( type.equals( "evSSOStateChanged" ) )
        {
            updateLoginState();
            return true;
        }
        else if ( type.equals( "evSSOLogout" ) )
        {
            // Re-enables the button that onClick disabled after a successful logout() call.
            mLogoutBtn.setEnabled( true );
            return true;
        }
        else if ( type.equals( "evSSOLogoutFailed" ) )
        {
            mLogoutBtn.setEnabled( true );
            getMainActivity().showMsgOkDialog( R.string.loginFailed, R.string.logoutFailedMsg, R.string.OK, null );
            return true;
        }
        
        // Unrecognised event types count as handled only while this fragment is both resumed and
        // visible.
        if ( this.isResumed() && this.isVisible() )
        {
            return true;
        }
        return false;
    }
    
}
