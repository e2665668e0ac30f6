/*
 * Robolectric tests for WebsActivity opened the way the app opens it. open() launches
 * MainActivity, calls its "toswebview" bridge, and builds WebsActivity from the intent the main
 * screen started. The main controller is kept so the bridge test can hand the return intent back
 * to it. The tests check which URLs the second web view loads or refuses, the ERRORB error page,
 * title and progress handling, the reload and back buttons, the back key, and the "swebview"
 * bridge.
 */
package com.quavonor.activity;

import static com.quavonor.activity.MainActivityTest.callBridge;
import static com.quavonor.activity.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavonor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebsActivityTest {

    /**
     * The error page the second screen shows for a non-web URL or a failed load.
     */
    static final String ERRORB = "file:///android_asset/www/errorb.html";

    /**
     * Replaced on every open() call and used when the second screen sends a URL back to the main
     * screen.
     */
    private ActivityController<MainActivity> main;

    // Opens the second screen from the main screen's page script, as the app does
    private WebsActivity open(String url) throws Exception {
        main = launch();
        callBridge(main.get().findViewById(R.id.mwebview), "mwebview", "toswebview", url);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Built from the intent actually started, so the url extra is whatever the main screen put
        // there.
        return Robolectric.buildActivity(WebsActivity.class, intent).setup().get();
    }

    @Test
    public void opensWebUrlWithHeaderProgressAndButtons() throws Exception {
        WebsActivity activity = open("https://site.example/");
        WebView view = activity.findViewById(R.id.swebview);
        TextView header = activity.findViewById(R.id.swebviewHeader);
        assertEquals("https://site.example/", shadowOf(view).getLastLoadedUrl());

        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "好站");
        assertEquals("好站", header.getText().toString());
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, "");
        assertEquals("好玩的网站都在这里", header.getText().toString());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 70);
        assertEquals(70, ((ProgressBar) activity.findViewById(R.id.swebviewProgress)).getProgress());

        WebViewClient client = shadowOf(view).getWebViewClient();
        // Web links are loaded in the same view. A bundled file link is also reported as handled,
        // but it is not loaded, so the last URL stays the same.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://site.example/next"));
        assertEquals("http://site.example/next", shadowOf(view).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///android_asset/www/index.html"));
        assertEquals("http://site.example/next", shadowOf(view).getLastLoadedUrl());

        // The update button reloads the current page, and the back button closes the screen.
        activity.findViewById(R.id.updateBtn).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        activity.findViewById(R.id.tobackBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nonWebUrlAndLoadErrorShowErrorPage() throws Exception {
        // A start URL that is not a web URL shows ERRORB instead of the page.
        WebsActivity activity = open("file:///android_asset/www/index.html");
        WebView view = activity.findViewById(R.id.swebview);
        assertEquals(ERRORB, shadowOf(view).getLastLoadedUrl());

        view.loadUrl("http://site.example/");
        // A load error replaces the page with ERRORB.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "fail", "http://site.example/");
        assertEquals(ERRORB, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackOrCloses() throws Exception {
        WebsActivity activity = open("http://site.example/");
        WebView view = activity.findViewById(R.id.swebview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        shadowOf(view).setCanGoBack(true);
        // With history, back goes back and keeps the screen open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        view.loadUrl(ERRORB);
        // On ERRORB, back closes the screen without going back, even though history is still
        // reported.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWithNoHistoryCloses() throws Exception {
        WebsActivity activity = open("http://site.example/");
        shadowOf((WebView) activity.findViewById(R.id.swebview)).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageScriptBridgeLoadsWebUrlsAndReturnsToMainScreen() throws Exception {
        WebsActivity activity = open("http://site.example/");
        WebView view = activity.findViewById(R.id.swebview);
        callBridge(view, "swebview", "inswebview", "https://site.example/in");
        assertEquals("https://site.example/in", shadowOf(view).getLastLoadedUrl());
        // The script URL is refused and the previous page stays.
        callBridge(view, "swebview", "inswebview", "javascript:alert(1)");
        assertEquals("https://site.example/in", shadowOf(view).getLastLoadedUrl());

        WebView mainView = main.get().findViewById(R.id.mwebview);
        // This finishes the second screen and starts MainActivity with the URL. Passing that
        // intent to newIntent makes the main view load it.
        callBridge(view, "swebview", "tomwebview", "http://plan.example/plan/#!/xrand/ssc");
        assertTrue(activity.isFinishing());
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        main.newIntent(back);
        assertEquals("http://plan.example/plan/#!/xrand/ssc", shadowOf(mainView).getLastLoadedUrl());

        callBridge(view, "swebview", "tomwebview", "javascript:alert(1)");
        // After a script URL is sent back, the main view keeps the URL it loaded before.
        main.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals("http://plan.example/plan/#!/xrand/ssc", shadowOf(mainView).getLastLoadedUrl());
    }
}
