/*
 * Full-screen dialog that shows a single-sign-on login page in a WebView and turns its redirect
 * into an app session. The WebView client keeps the progress view and back button in step with
 * navigation. It fills the login form once from optional username and password arguments and
 * replaces failed loads of the login URL with a bundled error page. It routes special links: close
 * links dismiss, the redirect URL's "st" token starts a session, mailto opens an email app, and
 * .pdf links open through PdfActivity. The session result arrives as an event in uiEvent, and
 * dismissal notifies a SplashActivity host.
 */
package de.torrera.abo;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PWebViewClient;

import de.torrera.Consts;
import de.torrera.PdfActivity;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZDialogFragment;
import de.torrera.SplashActivity;
import de.torrera.model.tracking.c1sdk.C1;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Locale;

public class LoginFragment extends SZDialogFragment implements View.OnClickListener, EvReceiver {

    public static final String TAG = LoginFragment.class.getSimpleName();

    
    public static final String ARG_PREFILLED_USERNAME = "argPrefilledUsername";
    public static final String ARG_PREFILLED_PASSWORD = "argPrefilledPassword";

    
    private View mBackBtn;
    private View mCloseBtn;
    protected WebView mWebView;
    protected View mProgress;

    private String getLoginUrl() {

        try {
            // The base and path together form a format string whose placeholder receives the UTF-8
            // URL-encoded redirect URL. Any exception, such as an encoding or format failure,
            // yields null, which loadContent treats as a failure. The error handlers call this
            // again and compare the failing URL against it case-insensitively.
            return String.format(Locale.GERMAN, C.get.BASE_SSO_URL + Consts.get.LOGIN_URL_PATH, URLEncoder.encode(Consts.get.LOGIN_REDIRECT_URL, "utf-8"));

        } catch (Throwable e) {
            return null;
        }
    }

    WebViewClient mWebViewClient = new P4PWebViewClient() {

        // Set after the first fill so that later page loads in the same client do not overwrite
        // the fields again.
        boolean prefilled = false;
        
        private void fillLoginForm(WebView view){
            // Both keys must be present in the arguments; one alone leaves the form untouched.
            if((prefilled == false) && getArguments() != null && getArguments().containsKey(ARG_PREFILLED_USERNAME) && getArguments().containsKey(ARG_PREFILLED_PASSWORD)){
                String username = getArguments().getString(ARG_PREFILLED_USERNAME);
                String password = getArguments().getString(ARG_PREFILLED_PASSWORD);
                // values are quoted as JS string literals so they cannot break out of the script
                String js = "javascript:document.getElementById(\"id_login\").value = "+JSONObject.quote(username)+"; document.getElementById(\"id_password\").value = "+JSONObject.quote(password)+"; document.getElementById(\"id_password_login\").value = "+JSONObject.quote(password)+"; ";
                view.loadUrl(js);
                prefilled = true;
            }
            
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Clearing history before the back-button check below makes canGoBack false on the
            // error page, so the back button is hidden there.
            if (url != null && url.equalsIgnoreCase("file:///android_asset/error.html")) {
                // error page
                // do not allow to go back to error page
                view.clearHistory();
            }
            if (mProgress != null) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }
            
            fillLoginForm(view);

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
            }

            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String url) {
            super.onReceivedError(view, errorCode, description, url);
            
            if (mProgress != null) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            if (mBackBtn != null) {
                if (view.canGoBack()) {
                    mBackBtn.setVisibility(View.VISIBLE);
                } else {
                    mBackBtn.setVisibility(View.GONE);
                }
            }
            
            // Error 429 and failures of any URL other than the login URL leave the page as it is.
            // Only a failure of the login URL itself swaps in the error page and reveals the close
            // button.
            if(errorCode != WebViewClient.ERROR_TOO_MANY_REQUESTS && url.equalsIgnoreCase(getLoginUrl())) {
                // do not show errors for other urls than login url
                
                view.loadUrl("file:///android_asset/error.html");
                mCloseBtn.setVisibility(View.VISIBLE); // error page => show close btn

            }

        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // A missing or HTML error response for the login page itself shows the bundled error
            // page.
            if(errorResponse == null || (errorResponse.getMimeType() != null && errorResponse.getMimeType().contains("html"))) {
                //we dont care about images etc. here
                if (request.isForMainFrame() && request.getUrl().toString().equalsIgnoreCase(getLoginUrl())) {
                    view.loadUrl("file:///android_asset/error.html");
                    if (mCloseBtn != null) mCloseBtn.setVisibility(View.VISIBLE); // error page => show close btn
                }

            }
            // The superclass still receives every HTTP error, whether or not the error page was
            // loaded.
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        @TargetApi(23)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures are forwarded to the older overload, so a failed
            // sub-resource never replaces the page.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            
            // The superclass gets the first chance; a URL it handles skips every branch below.
            if (super.shouldOverrideUrlLoading(view, url) == true) { 
                return true; 
            } else if (url != null && (url.startsWith("close://") || url.startsWith("obnomex://close"))) {
                dismiss();
                
                return true;
            } else if (url != null && url.startsWith(Consts.get.LOGIN_REDIRECT_URL)){
                // login redirect: start an SSO session with the returned token
                
                Uri uri = Uri.parse(url);
                // The session token comes from the "st" query parameter. Both listeners are
                // registered before createSession so that a result event, even one raised during
                // that call, reaches uiEvent.
                String sessionToken = uri.getQueryParameter("st");
                boolean sessionStarted = false;
                if(sessionToken != null) {
                    EV.register("evSSOLogin", LoginFragment.this);
                    EV.register("evSSOLoginFailed", LoginFragment.this);
                    if(App.get().sso() != null){
                        sessionStarted = App.get().sso().createSession(sessionToken, C1.get().getTrackingId());
                    }
                }
                
                // After a started session the WebView is disabled and progress shown until an SSO
                // event arrives. A missing token, a missing sso object or a false result dismiss
                // at once.
                if(sessionStarted){
                    mWebView.setEnabled(false);
                    if(mProgress != null) mProgress.setVisibility(View.VISIBLE);
                }else{
                    dismiss();
                }
                
                return true;
                
                
            } else if(url != null && url.startsWith("mailto:")){
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                emailIntent.setType("message/rfc822");
                emailIntent.setData(Uri.parse(url));
                try {
                    startActivity(emailIntent);
                    return true;
                } catch (android.content.ActivityNotFoundException ex) {
                    getMainActivity().showMsgOkDialog(0, R.string.noEmailAppFound, R.string.OK, null);
                    return true;
                }
                
            }
            
            Uri uri = Uri.parse(url);
            if(uri != null){
                String path = uri.getLastPathSegment();
                // The check uses the last path segment without the query, case-insensitively, so
                // ".../report.PDF?x=1" gives "report.PDF" and matches.
                if (path != null && path.toLowerCase(Locale.getDefault()).endsWith(".pdf")) {
                    // open as pdf
                    try {
                        return PdfActivity.downloadAndOpenPdf(getActivity(), url, SZApp.get().getOnlinePdfsCacheDir());
                    } catch (Throwable e) {
                        // Even when opening the PDF throws, true keeps the WebView from navigating
                        // to it.
                        return true;
                    }
                }
            }

            // do not intercept other link
            return false;
        }
    };

    private boolean loadContent() {

        String loginUrl = getLoginUrl();
        if (loginUrl != null && loginUrl.length() > 0) {

            // The WebView is re-enabled here because a started session disables it.
            mWebView.setEnabled(true);
            mWebView.loadUrl(loginUrl);
            return true;
        } else
            return false;

    }

    @Override
    public void onClick(View v) {
        
        if (v == mBackBtn) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                // With no history left the back button hides itself instead of acting.
                mBackBtn.setVisibility(View.GONE);
            }

        } else if (v == mCloseBtn) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(dialog != null && dialog.getWindow() != null){
            // ADJUST_RESIZE makes the keyboard shrink the dialog window instead of covering the
            // form fields.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.login_fragment, container, false);

        mBackBtn = layout.findViewById(R.id.loginBackBtn);
        if (mBackBtn != null) {
            mBackBtn.setOnClickListener(this);

        }
        if (mBackBtn != null) {
            mBackBtn.setVisibility(View.GONE);
        }

        mCloseBtn = layout.findViewById(R.id.loginCloseBtn);
        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(this);

        }

        mWebView = (WebView) layout.findViewById(R.id.loginWebView);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        // WebView timers are shared across the process; resuming them makes sure page scripts run
        // here even if another WebView paused them.
        mWebView.resumeTimers();
        mWebView.getSettings().setUserAgentString(C.get.getHttpUserAgent()); 
        
        boolean ok = loadContent();

        // Without a usable login URL the dialog is dismissed while its view is still being
        // created.
        if (ok == false) {
            dismiss();
        }

        return layout;

    }
    
    @Override
    public void onDestroy() {
        
        
        super.onDestroy();
        
        // The WebView is destroyed only in onDestroy; onDestroyView merely stops loading, so the
        // reference is still valid here.
        mWebView.destroy(); // prevent leaks
        
        // The migration flag is set and committed synchronously on every destruction, whether or
        // not the login succeeded.
        SharedPreferences.Editor editor = App.editPreferences();
        //mark login migration as finished
        editor.putBoolean("prefLoginMigrationFinished", true);
        editor.commit();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mWebView.stopLoading();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (getActivity() != null && (getActivity() instanceof SplashActivity) ){
            ((SplashActivity)getActivity()).onLoginFinished();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();
        SZApp.get().getGA().trackScreen(getActivity(), "login", getClass().getName());
        C1.get().trackEvent("kiosk");
    }

    @Override
    protected boolean isPopupStyle() {
        return false;
    }

    @Override
    public boolean uiEvent(String type, Object arg) {

        if (!isAdded()) return false;
        if (type == null) return false;

        if (type.equals("evSSOLogin")) {

            // dismiss if logged
            dismiss();
            return true;

        } else if (type.equals("evSSOLoginFailed")) {
            // After a failed login the dialog stays open until the user confirms the message, and
            // only then dismisses.
            getMainActivity().showMsgOkDialog(R.string.loginFailed, R.string.loginFailedMsg, R.string.OK, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    dismiss();
                }

            });

            return true;

        }
        // Events not handled above are reported as consumed only while the fragment is resumed and
        // visible.
        return isResumed() && isVisible();

    }
}
