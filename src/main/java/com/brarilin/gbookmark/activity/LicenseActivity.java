/*
 * Shows the bundled licence HTML in a WebView that fills the screen, and Back steps through the
 * WebView's history before leaving. The page is loaded from onStart only once, so returning from
 * the background keeps the page the user navigated to.
 */
package com.brarilin.gbookmark.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.brarilin.gbookmark.R;

public class LicenseActivity extends FragmentActivity {

    /**
     * Per instance, so a recreated activity starts true and loads the first page again.
     */
    private boolean mPageNotLoaded = true;

    private WebView mWebView;

    private void showFirstPage() {
        if(mPageNotLoaded) {
            mWebView.loadUrl("file:///android_asset/licenses.html");
            mPageNotLoaded = false;
        }
    }

    @Override
    public void onBackPressed() {
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.license_caption);
        mWebView = new WebView(this);
        setContentView(mWebView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        showFirstPage();
    }
}
