/*
 * Finishes a deep-link launch by going back to the parent activity declared for this one. Each of
 * the three entry points builds the parent intent, tries navigateUpTo, and if that returns false
 * or the device is older than Jelly Bean, starts the parent with FLAG_ACTIVITY_CLEAR_TOP and
 * finishes itself. handleNewIssue and onAccessRightUpdated add the issue (when present) and an
 * opened-from-deeplink flag. callbackFailed sends neither. When the subscription does not grant
 * access to an issue, handleNewIssue calls checkDocAccess from the base class instead of
 * navigating. Debug logging is gated on PushActionPolicy.DBG_PUSH.
 */
package de.torrera;

import android.content.Intent;

import androidx.core.app.NavUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.FLog;

public class DeeplinkLauncherActivity extends PushLauncherActivity {

    public static final String ARG_OPEN_FROM_DEEPLINK = "openFromDeeplink";

    @Override
    protected String gaAction() {
        return null;
    }

    /**
     * Goes back to the parent without the issue or deep-link extras.
     */
    @Override
    public void callbackFailed() {
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        // navigateUpTo exists only from API 16, so on older devices the parent is always started
        // directly.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (navigateUpTo(upIntent)) {
                if (PushActionPolicy.DBG_PUSH) {
                    FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " callbackFailed navigateUpTo done");
                }
            } else {
                if (PushActionPolicy.DBG_PUSH) {
                    FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " callbackFailed launch activity");
                }
                // CLEAR_TOP reuses an existing parent instance and removes the activities above
                // it, instead of stacking a second parent.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }
        } else {
            if (PushActionPolicy.DBG_PUSH) {
                FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " callbackFailed launch activity");
            }
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
        }
    }

    @Override
    protected void onAccessRightUpdated(PdfDocument doc) {

        if (PushActionPolicy.DBG_PUSH) {
            FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " onAccessRightUpdated " + doc);
        }

        if (PushActionPolicy.DBG_PUSH) {
            FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " onAccessRightUpdated parent " + getParent());
        }

        Intent upIntent = NavUtils.getParentActivityIntent(this);

        if (doc != null) {
            upIntent.putExtra("argIssue", doc);
        }

        upIntent.putExtra(ARG_OPEN_FROM_DEEPLINK, true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            if (navigateUpTo(upIntent)) {
                if (PushActionPolicy.DBG_PUSH) {
                    FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " onAccessRightUpdated navigateUpTo done");
                }
            } else {
                if (PushActionPolicy.DBG_PUSH) {
                    FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " onAccessRightUpdated launch activity");
                }
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }
        } else {
            if (PushActionPolicy.DBG_PUSH) {
                FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " onAccessRightUpdated launch activity");
            }
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(upIntent);
            finish();
        }
    }

    @Override
    public boolean handleNewIssue(PdfDocument doc) {
        if (PushActionPolicy.DBG_PUSH) {
            FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " handleNewIssue " + doc);
        }

        if (doc == null) {
            return false;
        }

        if (App.get().abo().hasDocAccess(doc)) {
            if (PushActionPolicy.DBG_PUSH) {
                FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " handleNewIssue parent " + getParent());
            }

            Intent upIntent = NavUtils.getParentActivityIntent(this);
            upIntent.putExtra("argIssue", doc);
            upIntent.putExtra(ARG_OPEN_FROM_DEEPLINK, true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                if (navigateUpTo(upIntent)) {
                    if (PushActionPolicy.DBG_PUSH) {
                        FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " handleNewIssue navigateUpTo done");
                    }
                } else {
                    if (PushActionPolicy.DBG_PUSH) {
                        FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " handleNewIssue launch activity");
                    }
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(upIntent);
                    finish();
                }
            } else {
                if (PushActionPolicy.DBG_PUSH) {
                    FLog.log("PUSH", DeeplinkLauncherActivity.class.getSimpleName() + " handleNewIssue launch activity");
                }
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(upIntent);
                finish();
            }
        } else {
            checkDocAccess(doc);
        }

        return true;
    }
}
