/*
 * An activity opened from a push notification or a deeplink that passes its intent to the app's
 * PushActionPolicy and acts as that policy's callback. Depending on the result it opens the reader
 * for the delivered issue, starts an access check, or finishes itself. onCreate rejects intents
 * that are neither marked push-originated nor carry data, onResume calls App.initApp(false), and
 * onPostResume queues the request. Results arrive later through handleNewIssue, callbackFailed or
 * onAccessRightUpdated.
 */
package de.torrera;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;

public class PushLauncherActivity extends BaseActivity implements PushActionPolicy.PushActionCallback {

    @Override
    protected AppCompatActivity getReaderParentActivity() {
        // When hosted inside an AppCompatActivity parent, that parent is used as the reader's
        // parent.
        if(getParent() instanceof AppCompatActivity){
            return (AppCompatActivity) getParent();
        }
        return super.getReaderParentActivity();
    }

    /**
     * The tracking action for the notification click; null or empty turns tracking off in
     * onCreate.
     */
    protected String gaAction(){ return "push_click"; }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Push extras are tried first and deeplink data only if they are rejected; if neither is
        // queued, the activity finishes. This runs on every resume, so each resume queues this
        // activity again.
        if(SZApp.get().getPushPolicy().processPushIntent(getIntent().getExtras(), this)){
            //wait for results
            if(PushActionPolicy.DBG_PUSH){FLog.log(PushActionPolicy.DBG_TAG_PUSH, "PushLauncherActivity processPushIntent true");}
        }else if(SZApp.get().getPushPolicy().processDeeplinkIntent(getIntent().getData(), this)){
            //wait for results
            if(PushActionPolicy.DBG_PUSH){FLog.log(PushActionPolicy.DBG_TAG_PUSH, "PushLauncherActivity processDeeplinkIntent true");}
        }else{
            finish();
        }
    }

    @Override
    protected void onAccessRightUpdated(PdfDocument document) {
        App app = App.get();
        if(app.abo().hasDocAccess(document)){
            openReader(document, -1);
        }
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes before any setup when the intent has neither the push marker nor data.
        if(getIntent() == null || (!getIntent().getBooleanExtra("extraIsPushOriginatedIntent", false) && getIntent().getData() == null)){
            finish(); return;
        }

        if(PushActionPolicy.DBG_PUSH){FLog.log(PushActionPolicy.DBG_TAG_PUSH, "PushLauncherActivity onCreate " + getIntent().getExtras());}

        App.get().mainActivityOnCreate(this);
        App.get().setStartActivityClass(MainActivity.class);

        setContentView(R.layout.launcher_activity);

        //track notification click
        final String notificationMessage = getIntent().getStringExtra("message");
        final String gaAction = gaAction();
        if(gaAction != null && gaAction.length() > 0) {
            SZApp.get().getGA().trackEvent(gaAction, notificationMessage);
        }
    }

    @Override
    public boolean handleNewIssue(PdfDocument issue) {
        if(PushActionPolicy.DBG_PUSH){FLog.log(PushActionPolicy.DBG_TAG_PUSH, "PushLauncherActivity handleNewIssue " + issue);}
        if(issue == null){
            return false;
        }

        //notification wants to open issue -> disable app start popup for this issue
        KioskModel.setNewIssueOnKioskDisplayed(issue);

        //has access?
        if(!App.get().abo().hasDocAccess(issue)) {

            //updateDocAccess
            checkDocAccess(issue);

            return true;
        }else{
            //trigger doc open
            if(openReader(issue, -1)){
                finish();
                return true;
            }else{
                finish();
                return false;
            }
        }
    }

    @Override
    public void callbackFailed() {
        if(PushActionPolicy.DBG_PUSH){FLog.log(PushActionPolicy.DBG_TAG_PUSH, "PushLauncherActivity callbackFailed");}
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(PushActionPolicy.DBG_PUSH){FLog.log(PushActionPolicy.DBG_TAG_PUSH, "PushLauncherActivity onResume " + App.get().getState());}

        //enforce correct orientation
        if(isSmartphone()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Clears all shown notifications once the user has arrived here.
        PushService.cancelAllNotifications(this);

        App.get().initApp(false);
    }
}
