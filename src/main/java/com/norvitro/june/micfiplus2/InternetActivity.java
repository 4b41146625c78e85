/*
 * Opens a full-screen WebView on the camera address string resource, so the camera's own web page
 * loads inside the app with nothing else on screen.
 */
package com.norvitro.june.micfiplus2;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the camera's own web page. */
public class InternetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getString(R.string.camera_address));
    }
}
