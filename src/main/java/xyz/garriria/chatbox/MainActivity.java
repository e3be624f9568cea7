package xyz.garriria.chatbox;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Launcher activity: shows the bundled page in a WebView and hands it to KeyboardImeInsets.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");
        KeyboardImeInsets.configureWindow(this);
        KeyboardImeInsets.install(this, webView);
    }
}
