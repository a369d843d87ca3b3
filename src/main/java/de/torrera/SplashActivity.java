package de.torrera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;

import com.obnomex.p4p.AppState;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.util.migration.MigrationManager;

import de.torrera.abo.LoginFragment;
import de.torrera.model.tracking.ConsentManager;

/**
 * Activity zum Anzeigen des Splash-Screens sowie des Welcome-, Migrations- und
 * Onboarding-Ablaufs.
 */
public class SplashActivity extends BaseActivity implements EvReceiver, View.OnClickListener, ConsentManager.ConsentManagerViewListener {

    public enum MigrationState {

        //Migration noch nicht initialisiert (noch nicht angezeigt)
        NotInitialized,

        //Standard und Beginn
        Welcome,

        // Login anzeige
        Login,

        //Alte Daten importieren anzeige
        DataMigration,

        //Alte Daten werden importiert anzeige
        DataMigrationInProgress,

        //Onboarding anzeige
        Onboarding,

        //Migration finished
        Finished,
    }

    //Ob alles geladen ist
    private boolean loadingFinished = false;

    //Ob der Migration Task beendet ist
    private boolean migrationTaskDone = false;

    //Migration status fuer diesen Durchlauf
    private MigrationState migrationState = MigrationState.NotInitialized;

    private View mSplashView;               //Splash Anzeige
    private View mWelcomeView;              //Welcome Anzeige
    private View mMigrationView;            //Migration Anzeige
    private View mMigrationProgressView;    //Progress Anzeige
    private View mOnboardingBackground;     //Onboarding Background
    private View mOnboardingForeground;     //Onboarding Foreground

    private View mWelcomeLoginBtn;          //Login Button
    private View mWelcomeSkipLoginBtn;      //Skip Login Button
    private View mMigrationBtn;             //Migration Btn
    private View mMigrationSkipBtn;         //Migratrion Skip Btn

    private TextView mMigrationStateTxt;    //Migration Feedback zum aktuellen State

    //Animation Konstanten
    private final static int ANIM_DURATION_NORMAL = 400;
    private final static int ANIM_DURATION_BACKGROUND = 800;
    private final static int ANIM_DURATION_FOREGOUND_DELAY = 600;

    //Events fuer den Migration State
    private final static String EV_MIGRATION_FINISHED = "EV_MIGRATION_FINISHED";
    private final static String EV_MIGRATION_STATE_CHANGED = "EV_MIGRATION_STATE_CHANGED";

    //Zum speichern des Migration States
    private final static String MIGRATION_STATE_KEY = "migrationState";
    private final static String MIGRATION_LOGIN_FINISHED = "loadingFinished";

    //Migration Manager
    private static MigrationManager migrationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Kein Storage Monitor fuer den Splash
        mStorageMonitor = null;

        setContentView(R.layout.splash_activity);

        //Auf Smartphones Portrait verwenden
        if (isSmartphone()) {
            // Tablets keep free orientation; only smartphones are locked to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Views Setzen
        mSplashView = findViewById(R.id.splash_SplashLayout);
        mWelcomeView = findViewById(R.id.splash_WelcomeLayout);
        mMigrationView = findViewById(R.id.splash_MigrationLayout);
        mMigrationProgressView = findViewById(R.id.splash_MigrationProgressLayout);
        mOnboardingBackground = findViewById(R.id.splash_BackgroundLayout);
        mOnboardingForeground = findViewById(R.id.splash_ForegroundLayout);

        mWelcomeLoginBtn = findViewById(R.id.splash_WelcomeLoginBtn);
        mWelcomeLoginBtn.setOnClickListener(this);

        mWelcomeSkipLoginBtn = findViewById(R.id.splash_WelcomeLoginSkipBtn);
        mWelcomeSkipLoginBtn.setOnClickListener(this);

        mMigrationBtn = findViewById(R.id.splash_MigrationActionBtn);
        mMigrationBtn.setOnClickListener(this);

        mMigrationSkipBtn = findViewById(R.id.splash_MigrationSkipBtn);
        mMigrationSkipBtn.setOnClickListener(this);

        mMigrationStateTxt = (TextView) findViewById(R.id.splash_MigrationProgressTxt);

        //Gespeicherten State wiederherstellen
        if (savedInstanceState != null) {
            // Without a stored value the state stays NotInitialized and onResume starts the normal
            // flow.
            if (savedInstanceState.get(MIGRATION_STATE_KEY) != null)
                migrationState = (MigrationState) savedInstanceState.getSerializable(MIGRATION_STATE_KEY);
            loadingFinished = savedInstanceState.getBoolean(MIGRATION_LOGIN_FINISHED, false);
        }

        //Migration Manager nach Prozess-Neustart wieder anlegen
        if (migrationManager == null)
            migrationManager = new MigrationManager(App.get().getFilesDir());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is Serializable, so the flow resumes at the same step after recreation.
        // loadingFinished is stored under the key "loadingFinished".
        outState.putSerializable(MIGRATION_STATE_KEY, migrationState);
        outState.putBoolean(MIGRATION_LOGIN_FINISHED, loadingFinished);
    }

    @Override
    public void finish() {
        // The slide-out transition is used only when the app state exists and its status code is
        // neither -1000 nor -1. In every other case finishAffinity closes this activity together
        // with all activities below it that share its affinity.
        if (App.get().getState() != null && App.get().getState().getStatusCode() != AppState.INIT_ERROR && App.get().getState().getStatusCode() != AppState.INIT_ERROR_NO_NETWORK) {
            super.finish();
            overridePendingTransition(0, R.anim.slide_out);
        } else {
            //Ohne gueltigen State oder bei einem Fehler komplett herunterfahren
            ActivityCompat.finishAffinity(this);
        }
    }

    //Wenn der Splash beendet werden kann ohne das es zu Resourcen problemen kommen kann, dies wird hier berprueft
    public synchronized void finishSplash() {
        // This is the single exit gate, reached from several delayed runnables and from
        // onOnboardingFinished. It finishes only once loading is done, the state is Finished and
        // no consent view is showing, so whichever caller satisfies the last condition ends the
        // splash and earlier calls do nothing.
        if (loadingFinished && (migrationState == MigrationState.Finished) && !ConsentManager.get().isConsentDisplayed()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        //ConsentManager Screen hat vorrang, wenn dieser ausgeblendet wird, ist kein back notwendig
        if (ConsentManager.get().onBackPressed())
            return;

        super.onBackPressed();
    }

    //Click Elemente

    @Override
    public void onClick(View v) {
        if (v == mWelcomeLoginBtn) {
            migrationState = MigrationState.Login;
            updateState(false);
            showLoginMigration();

            //Tracke den Start vom Erstmalig vorhandenen Login Window
            SZApp.get().getGA().trackEvent("onboarding", "login");


        } else if (v == mWelcomeSkipLoginBtn) {
            //Prinzipiell sollte hier folgender Item danach kommen:
            // - Migration: Wenn es vorhandene Daten gibt
            // - Onboarding Tutorial: Wenn es keine Daten zum Migrieren gibt kommt jetzt das Onboarding
            if (migrationManager.canMigrate())
                migrationState = MigrationState.DataMigration;
            else
                migrationState = MigrationState.Onboarding;
            updateState(true);

            //Eventuelles Onboarding zeigen
            if (migrationState == MigrationState.Onboarding) {
                showOnboarding();
            }

            //Tracke das Ueberspringen des Logins
            SZApp.get().getGA().trackEvent("onboarding", "weiter_ohne_login");
        } else if (v == mMigrationBtn) {
            //Migration Manuell ausloesen
            migrationState = MigrationState.DataMigrationInProgress;
            updateState(true);
            MigrationTask task = new MigrationTask();
            task.execute();
        } else if (v == mMigrationSkipBtn) {
            migrationState = MigrationState.Onboarding;
            updateState(false);

            //Onboarding Screen Zeigen
            showOnboarding();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        EV.register("evAppInitDone", this);
        EV.register(EV_MIGRATION_FINISHED, this);
        EV.register(EV_MIGRATION_STATE_CHANGED, this);

        //Bei Debug versionen Storage Permission anfordern
        if (C.FLOG_ENABLED && C.HOCKEY_APPID_SETTING != C.HOCKEY_APPID.LIVE) {
            PermissionHandler.get().execWithPermissions(PermissionHandler.STORAGE_PERMISSION).onGranted(new Runnable() {
                @Override
                public void run() {
                    //Der Request reicht immer schon
                }
            }).execute(this);
        }

        //Weiters soll nun noch die Consent Dialog behandlung gemacht werden
        ConsentManager.get().loadConsentView(this);

        //Wenn es erkannt wurde das die Migration fertig ist, direkt in den Finished State springen
        if (App.getPreferences().getBoolean("prefMigrationFinished", false)) {
            migrationState = MigrationState.Finished;
            updateState(false);
        } else if (migrationState == MigrationState.NotInitialized) {
            //Nicht initialisiert, normaler initialisierungs start
            migrationState = MigrationState.Welcome;
            // The manager is static, so it outlives activity recreation within the same process.
            // It is created fresh on this path, or in onCreate when it is missing.
            migrationManager = new MigrationManager(App.get().getFilesDir());
            // The welcome screen slides in after 1000 ms.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateState(true);
                }
            }, 1000);
        } else if (migrationState == MigrationState.DataMigrationInProgress && migrationTaskDone) {
            //Migration wurde waehrend der Pause beendet
            migrationState = MigrationState.Onboarding;
            updateState(false);
            showOnboarding();
        } else {
            updateState(false);
        }

        //Wenn die Geladen sind, dann kann sofort weiter gemacht werden
        if (App.get().getState() != null) {
            loadingFinished = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishSplash();
                }
            }, 1000);
        }

    }


    //Events

    @Override
    public synchronized boolean uiEvent(String evKey, Object params) {
        // Events that arrive while the activity is not resumed are ignored and return false. If
        // evAppInitDone is missed this way, the App.get().getState() check in onResume sets
        // loadingFinished on the next resume instead.
        if (!isResumedAux())
            return false;

        if (evKey == null)
            return false;

        if (evKey.equals("evAppInitDone")) {
            loadingFinished = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishSplash();
                }
            }, 1000);
            return true;
        } else if (evKey.equals(EV_MIGRATION_FINISHED)) {
            migrationState = MigrationState.Onboarding;
            updateState(false);
            // The onboarding dialog follows the migration whether it succeeded or not.
            showOnboarding();
            return true;
        } else if (evKey.equals(EV_MIGRATION_STATE_CHANGED)) {
            if (params != null && params instanceof String) {
                mMigrationStateTxt.setText((String) params);
                return true;
            }
        }
        return false;
    }


    //Hilfsmethoden

    /**
     * Aktualisiert die Anzeige entsprechend dem aktuellen Migration State
     */
    @SuppressWarnings("ConstantConditions")
    private void updateState(boolean animate) {
        //Alle Animationen werden zusammengefuegt
        AnimationSet animSet = null;
        // When animate is false the set stays null, which turns every mergeAnimations call into a
        // no-op. AnimationSet(true) makes all children share the ease-in-out interpolator.
        if (animate) {
            animSet = new AnimationSet(true);
            animSet.setFillEnabled(true);
            animSet.setDuration(ANIM_DURATION_NORMAL);
            animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        }

        switch (migrationState) {
            case DataMigration:
                //Der Migration Screen wird jetzt nach vorne geschoben
                mergeAnimations(animSet, setVisibility(mSplashView, false, animate));
                mergeAnimations(animSet, setVisibility(mWelcomeView, false, animate));
                mergeAnimations(animSet, setVisibility(mMigrationView, true, animate, true));
                mergeAnimations(animSet, setVisibility(mMigrationProgressView, false, animate));
                break;
            case DataMigrationInProgress:
                //Der Migrations Progress Screen wird nun angezeigt
                mergeAnimations(animSet, setVisibility(mSplashView, false, animate));
                mergeAnimations(animSet, setVisibility(mWelcomeView, false, animate));
                mergeAnimations(animSet, setVisibility(mMigrationView, false, animate));
                mergeAnimations(animSet, setVisibility(mMigrationProgressView, true, animate, true));
                break;

            // NotInitialized shares the welcome layout. The splash view is always hidden without
            // animation here, even when animate is true.
            case Welcome:
            case NotInitialized:
                //Der Welcome Screen wird Eingeblendet
                mergeAnimations(animSet, setVisibility(mSplashView, false, false));
                mergeAnimations(animSet, setVisibility(mWelcomeView, true, animate, true));
                mergeAnimations(animSet, setVisibility(mMigrationView, false, animate));
                mergeAnimations(animSet, setVisibility(mMigrationProgressView, false, animate));

                // Foreground fades in from 600 ms to 1000 ms (600 offset + 400). The background
                // shrinks from 110% to 100% over 800 ms, with the pivot at half the parent width
                // and at the parent's top edge.
                if (animate) {
                    AlphaAnimation alphaAnim = new AlphaAnimation(0f, 1f);
                    alphaAnim.setStartOffset(ANIM_DURATION_FOREGOUND_DELAY);
                    alphaAnim.setDuration(ANIM_DURATION_NORMAL);
                    alphaAnim.setFillBefore(true);
                    alphaAnim.setFillAfter(true);
                    mOnboardingForeground.setAnimation(alphaAnim);
                    mergeAnimations(animSet, alphaAnim);
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.1f, 1f, 1.1f, 1f, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0f);
                    scaleAnimation.setDuration(ANIM_DURATION_BACKGROUND);
                    scaleAnimation.setFillBefore(true);
                    scaleAnimation.setFillAfter(true);
                    mOnboardingBackground.setAnimation(scaleAnimation);
                    mergeAnimations(animSet, scaleAnimation);
                }
                break;
            // Login and Onboarding have no case, so the views keep their current visibility for
            // those states.
            case Finished:
                //Hauptanzeige wird angezeigt
                mergeAnimations(animSet, setVisibility(mSplashView, true, animate, true));
                mergeAnimations(animSet, setVisibility(mWelcomeView, false, animate));
                mergeAnimations(animSet, setVisibility(mMigrationView, false, animate));
                mergeAnimations(animSet, setVisibility(mMigrationProgressView, false, animate));
                break;
        }
        //Animation ausloesen
        if (animSet != null)
            animSet.start();
    }

    /**
     * Fuegt die Animation dem Set hinzu, sofern beide vorhanden sind
     *
     * @param masterAnim gemeinsames Animation Set
     * @param anim       hinzuzufuegende Animation
     */
    public void mergeAnimations(AnimationSet masterAnim, Animation anim) {
        if (masterAnim != null && anim != null) {
            masterAnim.addAnimation(anim);
        }
    }

    private Animation setVisibility(final View view, final boolean visible, boolean animate) {
        return setVisibility(view, visible, animate, false);
    }

    /**
     * Blendet eine View ein oder aus, optional animiert
     *
     * @param view            zu animierender View
     * @param visible         ob die View sichtbar sein soll
     * @param animate         animiertes Ein- und Ausfahren der View
     * @param animateSubItems verzoegertes Einblenden der Unterelemente
     * @return die erzeugte Animation oder null
     */
    private Animation setVisibility(final View view, final boolean visible, boolean animate, boolean animateSubItems) {
        if (view == null)
            return null;

        //Keine veranederung
        if (view.getVisibility() == View.VISIBLE && visible)
            return null;

        //Keine Veranderung
        if (view.getVisibility() != View.VISIBLE && !visible)
            return null;

        //Check ob es nur direkte bewegung geben soll oder ob die Animation ablaufen darf
        if (animate) {
            // The view is made visible first so that a view being hidden stays drawn while it
            // slides out. It becomes INVISIBLE only in onAnimationEnd.
            view.setVisibility(View.VISIBLE);

            //Bei der Animation muessen diese zusammengefasst werden um am Ende nur ein Event zu bekommen
            AnimationSet animSet = new AnimationSet(true);
            animSet.setFillEnabled(true);
            animSet.setDuration(ANIM_DURATION_NORMAL);

            Animation slideAnim;
            if (visible) {
                // Showing slides in from one parent width to the right. Hiding slides out to one
                // parent width to the left.
                slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            } else {
                slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
            }

            slideAnim.setDuration(ANIM_DURATION_NORMAL);
            slideAnim.setFillBefore(true);
            slideAnim.setFillAfter(true);
            slideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    view.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!visible)
                        view.setVisibility(View.INVISIBLE);
                }
            });
            view.setAnimation(slideAnim);
            animSet.addAnimation(slideAnim);

            //Jedes Unterelement wird nun noch selbst ein- bzw. ausgeblendet
            ViewGroup listView = (ViewGroup) view.findViewWithTag(getString(R.string.splashContentTag));
            if (listView != null && listView.getChildCount() > 0) {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    Animation alphaAnim;
                    // This runs only when showing, and regardless of animateSubItems. The child
                    // fades in and rises from half its own height below, starting at 800 + 200 =
                    // 1000 ms and ending at 1400 ms.
                    if (visible && child.getTag() != null && child.getTag().equals(getString(R.string.splashContentDelayedMoveAnim))) {
                        AnimationSet groupAnim = new AnimationSet(true);
                        alphaAnim = groupAnim;
                        groupAnim.setFillEnabled(true);
                        groupAnim.setDuration(ANIM_DURATION_NORMAL);

                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimation.setFillBefore(true);
                        alphaAnimation.setFillAfter(true);
                        alphaAnimation.setStartOffset(ANIM_DURATION_BACKGROUND + 200);
                        alphaAnimation.setDuration(ANIM_DURATION_NORMAL);
                        groupAnim.addAnimation(alphaAnimation);

                        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f);
                        animation.setFillBefore(true);
                        animation.setFillAfter(true);
                        animation.setStartOffset(ANIM_DURATION_BACKGROUND + 200);
                        animation.setDuration(ANIM_DURATION_NORMAL);
                        groupAnim.addAnimation(animation);
                    } else {
                        // Other children fade over 400 ms. A start offset applies only when
                        // showing with animateSubItems: 600 ms, or 600 + 800 = 1400 ms for the
                        // delayed tag, so that child finishes at 1800 ms.
                        alphaAnim = new AlphaAnimation(visible ? 0.0f : 1.0f, visible ? 1.0f : 0.0f);
                        ((AlphaAnimation) alphaAnim).setDuration(ANIM_DURATION_NORMAL);

                        if (animateSubItems && visible) {
                            //Basiszeit
                            long delay = ANIM_DURATION_FOREGOUND_DELAY;

                            //Wenn es sich um ein Delayed Element handelt, dann setzt die Anzeige spaeter ein
                            if (child.getTag() != null && child.getTag().equals(getString(R.string.splashContentDelayedAnim))) {
                                delay += ANIM_DURATION_BACKGROUND;
                            }
                            ((AlphaAnimation) alphaAnim).setStartOffset(delay);
                        }
                    }
                    alphaAnim.setFillBefore(true);
                    alphaAnim.setFillAfter(true);
                    //Animation für das Child Element setzen
                    child.setAnimation(alphaAnim);
                    animSet.addAnimation(alphaAnim);
                }
            }
            return animSet;
        } else {
            // Without animation, hiding uses INVISIBLE rather than GONE, so the view keeps its
            // layout space.
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        return null;
    }


    //AsyncTasks
    private class MigrationTask extends AsyncTask<Void, Pair<Integer, Integer>, Boolean> implements MigrationManager.MigrationManagerListener {

        @Override
        protected Boolean doInBackground(Void... params) {
            return SplashActivity.migrationManager.performMigration(this);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The result is not checked. The archive reload and the finished event happen whether
            // or not the migration succeeded.
            super.onPostExecute(success);

            //Archiv neu laden lassen
            if (App.get().archive() != null)
                App.get().archive().loadMigratedDocs();

            //Sicherstellen das richtiger Screen angezeigt wird
            migrationTaskDone = true;
            EV.post(EV_MIGRATION_FINISHED, null);
        }

        @Override
        public void publishProgress(int value, int max) {
            // This bridges the listener's int callback to AsyncTask's varargs publishProgress. It
            // is called on the background thread, and onProgressUpdate then runs on the UI thread.
            publishProgress(new Pair<>(value, max));
        }

        @Override
        protected void onProgressUpdate(Pair<Integer, Integer>... values) {
            super.onProgressUpdate(values);

            //Feedback senden
            if (values != null && values.length > 0 && values[0].second > 0) {
                // Example: 37 of 150 gives 0.2466 × 100 = 24.66, which is floored to 24.
                double percent = (double) values[0].first / (double) values[0].second;
                percent *= 100;
                EV.post(EV_MIGRATION_STATE_CHANGED, SZApp.get().getString(R.string.splashMigrationProgressTxt, (int) Math.floor(percent)));
            }
        }
    }

    /**
     * Schaltet die Splash Activity in den Login State
     */
    private void showLoginMigration() {
        //Vielleicht schon gespeicherte Daten beim Start nehmen
        SharedPreferences sharedPreferences = App.get().getSharedPreferences("LoginStateMachine", Context.MODE_PRIVATE);
        // Stored credentials are passed on only when both are non-empty. They are then removed, so
        // the prefill happens at most once.
        String username = sharedPreferences.getString("LoginStateMachineusername", null);
        String password = sharedPreferences.getString("LoginStateMachinepassword", null);

        //Login Popup zeigen
        LoginFragment loginFragment = new LoginFragment();
        Bundle loginBundle = new Bundle();

        //Wenn es Archiv Daten gibt, dann kann ueber das Login abgebrochen werden, und die alte Migration ist zu sehen
        if (migrationManager.canMigrate())
            loginBundle.putInt("argStyleCustom", R.style.AppTheme_DialogFragmentTheme_Navigation);
        else
            loginBundle.putInt("argStyleCustom", R.style.AppTheme_DialogFragmentTheme_Navigation_Hold);

        //Weiters noch eventuell gespeicherte Daten ins Login Popup weiterreichen
        if (username != null && username.length() > 0 && password != null && password.length() > 0) {

            loginBundle.putString("argPrefilledUsername", username);
            loginBundle.putString("argPrefilledPassword", password);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("LoginStateMachineusername");
            editor.remove("LoginStateMachinepassword");
            // commit writes synchronously, so the removal is on disk before the dialog opens.
            editor.commit();
        }

        loginFragment.setArguments(loginBundle);
        // The login and onboarding dialogs use the same fragment tag.
        loginFragment.show(getSupportFragmentManager(), "bigPopup");
    }

    /**
     * Schaltet die Splash Activity in den Onboarding State
     */
    private void showOnboarding() {
        //Webview um das Onboarding anzuzeigen
        WebViewDialogFragment webDialogFragment = new WebViewDialogFragment();
        Bundle webBundle = new Bundle();
        webBundle.putString("argUrl", SZApp.get().getOnboardingUrl());
        webBundle.putInt("argStyleCustom", R.style.AppTheme_DialogFragmentTheme_Navigation_Hold);
        webBundle.putBoolean("argSupportsNavButtons", false);
        webBundle.putString("argTitle", getString(R.string.splashOnboardingTitle));
        webDialogFragment.setArguments(webBundle);
        webDialogFragment.show(getSupportFragmentManager(), "bigPopup");
    }

    /**
     * Called as soon as the login is finished
     */
    public void onLoginFinished() {
        // The same branching as the skip-login button. Only the Onboarding branch opens a dialog;
        // DataMigration waits for the migration buttons.
        if (migrationManager.canMigrate())
            migrationState = MigrationState.DataMigration;
        else
            migrationState = MigrationState.Onboarding;
        updateState(true);

        //Eventuelles Onboarding zeigen
        if (migrationState == MigrationState.Onboarding) {
            showOnboarding();
        }
    }

    /**
     * Called as soon as the onboarding is finished
     */
    public void onOnboardingFinished() {
        //Prinzipiell Migration sowie Onboarding finished kann abgespeichert werden das alles fertig ist
        SharedPreferences.Editor editor = App.editPreferences();
        editor.putBoolean("prefMigrationFinished", true);
        // The synchronous commit stores the flag before the splash may finish, so the next
        // onResume jumps directly to Finished.
        editor.commit();
        migrationState = MigrationState.Finished;

        //Splash Anzeige einblenden
        updateState(true);

        //Vielleicht kann der Splash nun direkt beendet werden
        finishSplash();
    }

    //ConsentManagerViewListener

    @Override
    public void onConsentDisplayed(boolean consentRequired) {
        //Wird kein Consent angezeigt, wird der Splash verzoegert beendet
        if (!consentRequired) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //Vielleicht kann der Splash nun direkt beendet werden
                    finishSplash();
                }
            }, 1000);
        }
    }
}
