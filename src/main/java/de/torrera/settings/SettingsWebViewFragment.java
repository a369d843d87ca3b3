/*
 * Web view settings screen that shows either the FAQ or the legal notice. onCreateView binds the
 * shared web view fields, picks the text from the app's text asset manager, and hands it to the
 * base class through the arguments before loading it.
 */
package de.torrera.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;

import de.torrera.BaseWebViewFragment;
import de.torrera.R;

/**
 * Shows the FAQ ("argAction" "faq") or the imprint ("impressum") from the support texts the app
 * keeps up to date.
 */
public class SettingsWebViewFragment extends BaseWebViewFragment implements SettingsBaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_webview_fragment, container, false);
        mWebView = v.findViewById(R.id.webView);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
        mProgress = v.findViewById(R.id.webViewProgressBar);
        mBackBtn = v.findViewById(R.id.navigationBackBtn);
        mBackBtn.setOnClickListener(this);
        mTitleTextView = v.findViewById(R.id.navigationTitle);

        // A null or any other action means the imprint, since equalsIgnoreCase(null) is false.
        // getArguments() itself must not be null, or this line throws.
        boolean faq = "faq".equalsIgnoreCase(getArguments().getString("argAction"));
        mTitleTextView.setText(faq ? R.string.settingsFaqTitle : R.string.settingsImpressumTitle);
        // The text is written into the arguments under ARG_CONTENT before loadContent() runs, so
        // the order of these two lines matters.
        getArguments().putString(ARG_CONTENT, App.get().getTextAssetManager().getText(faq ? "faq" : "legalnotice"));
        loadContent();
        return v;
    }
}
