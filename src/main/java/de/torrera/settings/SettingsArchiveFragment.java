/*
 * Shows the archive section of the settings screen, which holds a single button. A logged-out
 * user, or a missing SSO model, gets a popup instead. A logged-in user passes a network check and
 * then the archive URL opens through SZApp.openChromeCustomTabs. Every click is tracked. A result
 * of request 1000 with result code 403 replays the click.
 */
package de.torrera.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import de.torrera.Consts;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.messages.info.SZArchiveMessagePopupFragment;
import de.torrera.model.tracking.c1sdk.C1;

/**
 * Einstellungen Screen - Rubrik Archiv
 *
 */
public class SettingsArchiveFragment extends SettingsBaseContentFragment implements View.OnClickListener
{
    
    private View archiveOpenBtn;
    
    @Override
    public void onResume()
    {
        super.onResume();
        SZApp.get().getGA().trackScreen( getActivity(), "einstellungen_szarchiv", getClass().getName() );
        C1.get().trackEvent( "kiosk" );
    }
    
    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState )
    {
        View v = inflater.inflate( R.layout.settings_archive_fragment, container, false );
        archiveOpenBtn = v.findViewById( R.id.settingsArchiveOpenBtn );
        archiveOpenBtn.setOnClickListener( this );
        return v;
    }
    
    
    @Override
    public void onClick( View v )
    {
        if ( v == archiveOpenBtn )
        {
            // The null check comes before isLoggedIn, so a missing SSO model is treated as logged
            // out rather than causing a crash.
            if (App.get().sso() == null || !App.get().sso().isLoggedIn())
            {
                SZArchiveMessagePopupFragment szArchiveMessagePopupFragment = new SZArchiveMessagePopupFragment();
                Bundle args = new Bundle();
                szArchiveMessagePopupFragment.setArguments(args);
                szArchiveMessagePopupFragment.show(getActivity().getSupportFragmentManager(), "bigPopup");
            }
            else
            {
                // The archive opens only when checkNetworkMonitor returns true; the tracking event
                // below is sent in every branch.
                if (SZApp.get().checkNetworkMonitor( getFragmentManager(), this, null, true, null ))
                {
                    openArchive();
                }
            }
            
            // GA Tracking
            SZApp.get().getGA().trackEvent( "zum_sz_archiv", null );
        }
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Replaying the click runs the whole login and network decision again against the current
        // state.
        if ( requestCode == 1000 && resultCode == 403 )
        {
            archiveOpenBtn.performClick();
        }
    }
    
    private void openArchive()
    {
        SZApp.get();
        // Opens Consts.get.ARCHIVE_URL_PROD with the hosting activity as context.
        SZApp.openChromeCustomTabs( getActivity(), Consts.get.ARCHIVE_URL_PROD );
    }
    
    @Override
    protected String getTitle()
    {
        return getString( R.string.settingsArchive );
    }
    
}
